/*
 * Wraps the item_movie_category layout. Inflation hands the root to bind, which finds the category
 * icon and name by id and keeps them in final fields with the LinearLayout root. Any missing view
 * makes bind throw, so an instance always holds both views.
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

public final class ItemMovieCategoryBinding {
    private final LinearLayout rootView;

    public final ImageView imgCategoryIcon;

    public final TextView tvCategoryName;

    private ItemMovieCategoryBinding(LinearLayout rootView, ImageView imgCategoryIcon,
            TextView tvCategoryName) {
        this.rootView = rootView;
        this.imgCategoryIcon = imgCategoryIcon;
        this.tvCategoryName = tvCategoryName;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemMovieCategoryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemMovieCategoryBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflates unattached so the returned view is the layout root that bind expects.
        // Attachment, when asked for, follows as a separate addView, which needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.item_movie_category, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemMovieCategoryBinding bind(View rootView) {
        // On leaving the block early, id names the view that was not found.
        int id;
        missingId: {
            id = R.id.img_category_icon;
            ImageView imgCategoryIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imgCategoryIcon == null) {
                break missingId;
            }

            id = R.id.tv_category_name;
            TextView tvCategoryName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvCategoryName == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so binding a view of another class throws
            // ClassCastException.
            return new ItemMovieCategoryBinding((LinearLayout) rootView, imgCategoryIcon,
                    tvCategoryName);
        }
        // id still holds whichever of the two lookups failed, so the message names that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
