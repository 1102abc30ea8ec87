/*
 * Navigation item view that differs from its base only by returning the bottom-navigation item
 * layout and margin dimension resource ids.
 */
package app.navigation;

import android.content.Context;

import app.listeners.NavigationItemViewBase;

import com.telsara.app.R;

public final class BottomNavigationItemView extends NavigationItemViewBase {
    @Override
    public int getItemDefaultMarginResId() {
        return R.dimen.design_bottom_navigation_margin;
    }

    @Override
    public int getItemLayoutResId() {
        return R.layout.design_bottom_navigation_item;
    }

    public BottomNavigationItemView(Context context) {
        super(context);
    }
}
