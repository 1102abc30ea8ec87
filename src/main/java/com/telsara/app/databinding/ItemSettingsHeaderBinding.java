/*
 * Binds the item_settings_header layout, whose only required child is the header title label under
 * a LinearLayout root; inflate builds the tree unattached and passes it to bind.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ItemSettingsHeaderBinding {
    private final LinearLayout rootView;

    public final TextView tvHeaderTitle;

    private ItemSettingsHeaderBinding(LinearLayout rootView, TextView tvHeaderTitle) {
        this.rootView = rootView;
        this.tvHeaderTitle = tvHeaderTitle;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemSettingsHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemSettingsHeaderBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Unattached inflation keeps the returned view as the header root; parent must be non-null
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.item_settings_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemSettingsHeaderBinding bind(View rootView) {
        // With a single view to find, a plain if takes the place of a labeled block, and the
        // exception message is built the same way from the resource name.
        int id = R.id.tv_header_title;
        TextView tvHeaderTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvHeaderTitle == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The cast throws ClassCastException unless rootView is a LinearLayout.
        return new ItemSettingsHeaderBinding((LinearLayout) rootView, tvHeaderTitle);
    }
}
