/*
 * Key listener that moves focus into the visible My Stuff page on a down press. It finds the
 * current page's fragment by tag, then the first of three known views in it, and consumes the key
 * only if that view takes focus.
 */
package com.telsara.app.ui;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.telsara.app.R;

public final class MyStuffKeyListener implements View.OnKeyListener {
    public final MyStuffFragment fragment;

    public final ViewPager2 pager;

    public MyStuffKeyListener(MyStuffFragment myStuffFragment, ViewPager2 viewPager2) {
        fragment = myStuffFragment;
        pager = viewPager2;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        View view2;
        // Only ACTION_DOWN (0) of KEYCODE_DPAD_DOWN (20) is handled; other keys and key-up events
        // pass through.
        if (keyEvent.getAction() != 0 || keyCode != 20) {
            return false;
        }
        // ViewPager2 tags its page fragments as "f" + position
        Fragment pageFragment = fragment.getChildFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        if (pageFragment != null) {
            view2 = pageFragment.getView();
        } else {
            view2 = null;
        }
        // If the page fragment is missing or has no view, the key falls through.
        if (view2 == null) {
            return false;
        }
        // Lookup order is tabs_categories, then rv_history, then rv_downloads; the first one found
        // wins even if it refuses focus.
        View findViewById = view2.findViewById(R.id.tabs_categories);
        if (findViewById == null) {
            View findViewById2 = view2.findViewById(R.id.rv_history);
            if (findViewById2 != null) {
                findViewById = findViewById2;
            } else {
                findViewById = view2.findViewById(R.id.rv_downloads);
            }
        }
        if (findViewById != null && findViewById.requestFocus()) {
            return true;
        }
        return false;
    }
}
