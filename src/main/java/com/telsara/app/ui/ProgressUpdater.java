/*
 * Copies the shorts player's duration, position and buffered position into its time bar, then
 * re-posts itself on the activity's progressHandler.
 */
package com.telsara.app.ui;

import androidx.media3.common.Player;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.R;

// Refreshes the shorts player's time bar every 500 ms
public final class ProgressUpdater implements Runnable {
    public final ShortsPlayerActivity activity;

    public ProgressUpdater(ShortsPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Player player = this.activity.player;
        DefaultTimeBar targetData = (DefaultTimeBar) this.activity.findViewById(R.id.exo_progress);
        // Nothing is written while the user is scrubbing, so the bar does not jump under their
        // drag; negative values such as an unknown duration are clamped to 0.
        if (player != null && targetData != null && !this.activity.isScrubbing) {
            long duration = player.getDuration();
            // Each key press on the bar moves 10 seconds.
            targetData.setKeyTimeIncrement(10_000L);
            targetData.setDuration(duration <= 0 ? 0 : duration);
            long position = player.getCurrentPosition();
            targetData.setPosition(position < 0 ? 0 : position);
            long bufferedPosition = player.getBufferedPosition();
            targetData.setBufferedPosition(bufferedPosition >= 0 ? bufferedPosition : 0);
        }
        // Re-posted even when no update ran, so the loop goes on through a missing player or
        // scrubbing.
        this.activity.progressHandler.postDelayed(this, 500);
    }
}
