/*
 * Redirects focus when a view gains it while not visible, meaning INVISIBLE or GONE. The view's id
 * picks which of four stored targets gets requestFocus: the exo_play or exo_pause player view, or
 * the center play or pause button. Losing focus, a visible view, a null target or any other id
 * leaves focus where it is.
 */
package com.telsara.app.ui;

import android.view.View;
import android.widget.ImageButton;

/** Moves focus to the matching visible control when a hidden play/pause control gains focus. */
public final class PlayerControlFocusListener implements View.OnFocusChangeListener {
    /**
     * Each target may be null; every branch checks before requesting focus.
     */
    public final View exoPlayView;
    public final View exoPauseView;
    public final ImageButton centerPlayButton;
    public final ImageButton centerPauseButton;

    public PlayerControlFocusListener(View exoPlayView, View exoPauseView, ImageButton centerPlayButton, ImageButton centerPauseButton) {
        this.exoPlayView = exoPlayView;
        this.exoPauseView = exoPauseView;
        this.centerPlayButton = centerPlayButton;
        this.centerPauseButton = centerPauseButton;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        VodPlayerActivity.Companion companion = VodPlayerActivity.Companion;
        // 0 is View.VISIBLE, so only a hidden view that has just gained focus is redirected.
        if (focused && view.getVisibility() != 0) {
            // Ids are tested in a fixed order and the first match returns, so one event moves
            // focus at most once.
            if (view.getId() == androidx.media3.ui.R.id.exo_play) {
                View exoPlayView = this.exoPlayView;
                if (exoPlayView != null) {
                    exoPlayView.requestFocus();
                    return;
                }
                return;
            }
            if (view.getId() == androidx.media3.ui.R.id.exo_pause) {
                View exoPauseView = this.exoPauseView;
                if (exoPauseView != null) {
                    exoPauseView.requestFocus();
                    return;
                }
                return;
            }
            if (view.getId() == com.telsara.app.R.id.btn_center_play) {
                ImageButton centerPlayButton = this.centerPlayButton;
                if (centerPlayButton != null) {
                    centerPlayButton.requestFocus();
                    return;
                }
                return;
            }
            if (view.getId() == com.telsara.app.R.id.btn_center_pause) {
                ImageButton centerPauseButton = this.centerPauseButton;
                if (centerPauseButton != null) {
                    centerPauseButton.requestFocus();
                }
            }
        }
    }
}
