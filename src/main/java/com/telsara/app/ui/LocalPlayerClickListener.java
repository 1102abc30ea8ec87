/*
 * Forwards clicks to LocalPlayerActivity's static handlers, passing the activity and the clicked
 * view, with the handler picked by the mode fixed at construction. Modes 0 to 11 cover next
 * channel, drawer toggle, audio, quality, server, aspect ratio, back, picture-in-picture,
 * favorite, search field, clear search and opening the drawer.
 */
package com.telsara.app.ui;

import android.view.View;

public final class LocalPlayerClickListener implements View.OnClickListener {
    public final int mode;
    public final LocalPlayerActivity activity;

    public LocalPlayerClickListener(LocalPlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0 -> LocalPlayerActivity.onNextChannelClick(activity, view);
            case 1 -> LocalPlayerActivity.onDrawerToggleClick(activity, view);
            case 2 -> LocalPlayerActivity.onAudioClick(activity, view);
            case 3 -> LocalPlayerActivity.onQualityClick(activity, view);
            case 4 -> LocalPlayerActivity.onServerButtonClick(activity, view);
            case 5 -> LocalPlayerActivity.onAspectRatioClick(activity, view);
            case 6 -> LocalPlayerActivity.onBackClick(activity, view);
            case 7 -> LocalPlayerActivity.onPipClick(activity, view);
            case 8 -> LocalPlayerActivity.onFavoriteClick(activity, view);
            case 9 -> LocalPlayerActivity.onSearchFieldClick(activity, view);
            case 10 -> LocalPlayerActivity.onClearSearchClick(activity, view);
            case 11 -> LocalPlayerActivity.openDrawer(activity, view);
            // Every other value, negative ones included, goes to the previous-channel handler.
            default -> LocalPlayerActivity.onPrevChannelClick(activity, view);
        }
    }
}
