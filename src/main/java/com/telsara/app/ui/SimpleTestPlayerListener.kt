/*
 * Mirrors the player's state changes and errors into the test activity's status text and the log.
 */
package com.telsara.app.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class SimpleTestPlayerListener(val activity: SimpleTestPlayerActivity) : Player.Listener {
    @Override
    override fun onPlaybackStateChanged(state: Int) {
        // Codes 1 to 4 match Media3's Player.STATE_IDLE, STATE_BUFFERING, STATE_READY and
        // STATE_ENDED. Any other code leaves the text as it was.
        when (state) {
            1 -> {
                activity.statusText.setText("Idle")
                android.util.Log.d("SimpleTestPlayer", "Player idle")
            }
            2 -> {
                activity.statusText.setText("Buffering...")
                android.util.Log.d("SimpleTestPlayer", "Player buffering")
            }
            3 -> {
                activity.statusText.setText("Ready - Playing")
                android.util.Log.d("SimpleTestPlayer", "Player ready")
            }
            4 -> {
                activity.statusText.setText("Playback ended")
                android.util.Log.d("SimpleTestPlayer", "Playback ended")
            }
        }
    }

    @Override
    override fun onPlayerError(error: PlaybackException) {
        // A missing message shows as "Error: null". The full exception, with its stack trace, goes
        // to the error log.
        activity.statusText.setText("Error: ${error.message}")
        android.util.Log.e("SimpleTestPlayer", "Player error", error)
    }
}
