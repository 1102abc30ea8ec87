/*
 * Restarts inline live playback when a CategoriesFragment becomes visible. It returns early when
 * the fragment is hidden, forced hidden, in picture-in-picture or not resumed; otherwise it
 * attaches the inline view to LivePlayerManager and syncs the fragment's active channel.
 */
package com.telsara.app.ui;

import androidx.fragment.app.FragmentActivity;

import app.channels.LivePlayerManager;

public final class InlinePlayerVisibilityHandler {
    public final CategoriesFragment fragment;

    public InlinePlayerVisibilityHandler(CategoriesFragment fragment) {
        this.fragment = fragment;
    }

    public final void updatePlaybackForVisibility(boolean hidden, boolean forceHiddenByPlayback) {
        boolean inPlayer = forceHiddenByPlayback;
        FragmentActivity activity = fragment.getActivity();
        if (activity != null && activity.isInPictureInPictureMode()) {
            inPlayer = true;
        }
        if (hidden || inPlayer || !fragment.isResumed()) {
            return;
        }
        if (fragment.getInlinePlayerView() != null) {
            LivePlayerManager.attachView(fragment.getInlinePlayerView(), true);
        }
        // An id of zero or below skips the resume, yet the view is still attached and the channel
        // still synced.
        if (LivePlayerManager.currentChannelId > 0) {
            LivePlayerManager.resume();
        }
        fragment.syncActiveChannelWithPlayerManager();
    }
}
