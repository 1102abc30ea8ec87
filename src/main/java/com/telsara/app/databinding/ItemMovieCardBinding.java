/*
 * Holds direct references to the views of the item_movie_card layout so callers can fill a movie
 * card without repeated lookups. Either inflate overload builds the view tree and hands its root
 * to bind. bind resolves nine child views by id in a fixed order and stores them in final fields
 * alongside the CardView root. An instance is only ever created through bind, so every field is
 * non-null once it exists. A layout missing any of the ids fails at bind time rather than later,
 * when a field is used.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ItemMovieCardBinding {
    /**
     * The inflated layout root, kept private and exposed through getRoot; it is typed as CardView
     * because bind casts the root to that class.
     */
    private final CardView rootView;

    public final ImageButton btnDelete;

    public final ImageView imgPoster;

    public final View scrimBottom;

    public final TextView tvEpisodeInfo;

    public final TextView tvQuality;

    public final TextView tvRating;

    public final TextView tvSeriesBadge;

    public final TextView tvTitle;

    public final TextView tvYear;

    private ItemMovieCardBinding(CardView rootView, ImageButton btnDelete, ImageView imgPoster,
            View scrimBottom, TextView tvEpisodeInfo, TextView tvQuality, TextView tvRating,
            TextView tvSeriesBadge, TextView tvTitle, TextView tvYear) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.imgPoster = imgPoster;
        this.scrimBottom = scrimBottom;
        this.tvEpisodeInfo = tvEpisodeInfo;
        this.tvQuality = tvQuality;
        this.tvRating = tvRating;
        this.tvSeriesBadge = tvSeriesBadge;
        this.tvTitle = tvTitle;
        this.tvYear = tvYear;
    }

    public CardView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so layout parameters on the root element have no parent to be built
     * against; callers that need them should pass the parent to the other overload.
     */
    public static ItemMovieCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemMovieCardBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false so the call returns the card itself rather than
        // the parent, which is what bind needs. Passing parent still lets the root's layout
        // parameters be built for that parent type.
        View root = inflater.inflate(R.layout.item_movie_card, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemMovieCardBinding bind(View rootView) {
        // On leaving the block early, id names the view that was not found.
        int id;
        missingId: {
            id = R.id.btn_delete;
            ImageButton btnDelete = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            id = R.id.img_poster;
            ImageView imgPoster = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imgPoster == null) {
                break missingId;
            }

            id = R.id.scrim_bottom;
            View scrimBottom = ViewBindings.findChildViewById(rootView, id);
            if (scrimBottom == null) {
                break missingId;
            }

            id = R.id.tv_episode_info;
            TextView tvEpisodeInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvEpisodeInfo == null) {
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

            id = R.id.tv_series_badge;
            TextView tvSeriesBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvSeriesBadge == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.tv_year;
            TextView tvYear = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvYear == null) {
                break missingId;
            }

            // Reached only when all nine lookups succeeded; the cast throws ClassCastException if
            // rootView is not a CardView.
            return new ItemMovieCardBinding((CardView) rootView, btnDelete, imgPoster, scrimBottom,
                    tvEpisodeInfo, tvQuality, tvRating, tvSeriesBadge, tvTitle, tvYear);
        }
        // Converts the int id of the lookup that failed into its full resource name, for example a
        // value ending in id/tv_title when only the title is absent. If several views are missing,
        // only the earliest in the order above is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
