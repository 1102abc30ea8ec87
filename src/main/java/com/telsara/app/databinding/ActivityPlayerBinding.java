/*
 * Inflates the player layout, a FrameLayout root holding a media3 PlayerView and a stats TextView,
 * and binds both to public final fields. bind looks up player_view before stats_text, so when both
 * are missing the exception names player_view.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityPlayerBinding {
    private final FrameLayout rootView;
    public final PlayerView playerView;
    public final TextView statsText;
    private ActivityPlayerBinding(FrameLayout frameLayout, PlayerView playerView, TextView textView) {
        this.rootView = frameLayout;
        this.playerView = playerView;
        this.statsText = textView;
    }
    public static ActivityPlayerBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, (ViewGroup) null, false);
    }
    public static ActivityPlayerBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Kept unattached so inflate returns the FrameLayout root that bind casts; when z is true,
        // viewGroup must be non-null for the later addView.
        View view = layoutInflater.inflate(R.layout.activity_player, viewGroup, false);
        if (z) {
            viewGroup.addView(view);
        }
        return bind(view);
    }
    public static ActivityPlayerBinding bind(View view) {
        // R.id.player_view is shared with the local player layout; each binding resolves it only
        // against the view tree passed to its own bind.
        int id = R.id.player_view;
        PlayerView playerView = (PlayerView) ViewBindings.findChildViewById(view, id);
        if (playerView != null) {
            id = R.id.stats_text;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
            if (textView != null) {
                return new ActivityPlayerBinding((FrameLayout) view, playerView, textView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
    public View getRoot() {
        return getRoot_2();
    }
    /**
     * Same object as getRoot, typed as FrameLayout.
     */
    public FrameLayout getRoot_2() {
        return this.rootView;
    }
}
