/*
 * Gives typed access to the views of the item_recommendation card: a poster image, a bottom scrim
 * view and three text labels under a CardView root. Both inflate overloads inflate the layout
 * unattached, optionally add it to the parent, and pass the root to bind. bind resolves the five
 * children in a fixed order and builds the binding only after all are found; otherwise it throws
 * with the name of the first absent id.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ItemRecommendationBinding {
    private final CardView rootView;

    public final ImageView imgPoster;

    /**
     * Kept as a plain View because bind looks it up without a cast, so the layout may use any view
     * class for it.
     */
    public final View scrimBottom;

    public final TextView tvQuality;

    public final TextView tvRating;

    public final TextView tvTitle;

    private ItemRecommendationBinding(CardView rootView, ImageView imgPoster, View scrimBottom,
            TextView tvQuality, TextView tvRating, TextView tvTitle) {
        this.rootView = rootView;
        this.imgPoster = imgPoster;
        this.scrimBottom = scrimBottom;
        this.tvQuality = tvQuality;
        this.tvRating = tvRating;
        this.tvTitle = tvTitle;
    }

    public CardView getRoot() {
        return rootView;
    }

    public static ItemRecommendationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemRecommendationBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Returns the card root rather than parent because attachToRoot is false; attaching
        // through addView below requires parent to be non-null.
        View root = inflater.inflate(R.layout.item_recommendation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemRecommendationBinding bind(View rootView) {
        // On leaving the block early, id names the view that was not found.
        int id;
        missingId: {
            id = R.id.img_poster;
            ImageView imgPoster = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imgPoster == null) {
                break missingId;
            }

            id = R.id.scrim_bottom;
            // Unlike the other lookups, this one has no cast, so only the view's presence is
            // checked.
            View scrimBottom = ViewBindings.findChildViewById(rootView, id);
            if (scrimBottom == null) {
                break missingId;
            }

            id = R.id.tv_quality;
            TextView tvQuality = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvQuality == null) {
                break missingId;
            }

            id = R.id.tv_rating;
            TextView tvRating = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvRating == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            return new ItemRecommendationBinding((CardView) rootView, imgPoster, scrimBottom,
                    tvQuality, tvRating, tvTitle);
        }
        // For instance, a layout lacking both tv_rating and tv_title reaches this point with id
        // set to tv_rating, the earlier of the two.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
