/*
 * Binds the item_quality_option layout, resolving a check image and a quality name label under a
 * LinearLayout root. The inflate overloads create the tree and delegate to bind, which checks the
 * two ids in order and throws on the first one absent, so both public fields are always set.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ItemQualityOptionBinding {
    private final LinearLayout rootView;

    public final ImageView imgCheck;

    public final TextView tvQualityName;

    private ItemQualityOptionBinding(LinearLayout rootView, ImageView imgCheck,
            TextView tvQualityName) {
        this.rootView = rootView;
        this.imgCheck = imgCheck;
        this.tvQualityName = tvQualityName;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemQualityOptionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemQualityOptionBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflater returns the option row itself. The optional
        // addView afterwards keeps bind working on that row, not on parent.
        View root = inflater.inflate(R.layout.item_quality_option, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemQualityOptionBinding bind(View rootView) {
        // On leaving the block early, id names the view that was not found.
        int id;
        missingId: {
            id = R.id.img_check;
            // The check image is looked up first, so if both views are missing the error names
            // img_check.
            ImageView imgCheck = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imgCheck == null) {
                break missingId;
            }

            id = R.id.tv_quality_name;
            TextView tvQualityName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvQualityName == null) {
                break missingId;
            }

            return new ItemQualityOptionBinding((LinearLayout) rootView, imgCheck, tvQualityName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
