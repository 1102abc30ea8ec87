/*
 * Mirrors player state changes and errors into the test activity's status text and into the log
 * under the SimpleTestPlayer tag.
 */
package com.telsara.app.ui

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class TestPlayerListener(private val activity: SimpleTestPlayerActivity) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Each of the four Player states sets its own message. Any other value leaves the text
        // unchanged.
        when (playbackState) {
            Player.STATE_IDLE -> {
                activity.statusText.text = "Idle"
                Log.d("SimpleTestPlayer", "Player idle")
            }
            Player.STATE_BUFFERING -> {
                activity.statusText.text = "Buffering..."
                Log.d("SimpleTestPlayer", "Player buffering")
            }
            Player.STATE_READY -> {
                activity.statusText.text = "Ready - Playing"
                Log.d("SimpleTestPlayer", "Player ready")
            }
            Player.STATE_ENDED -> {
                activity.statusText.text = "Playback ended"
                Log.d("SimpleTestPlayer", "Playback ended")
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // A null error message shows as "Error: null".
        activity.statusText.text = "Error: ${error.message}"
        Log.e("SimpleTestPlayer", "Player error", error)
    }
}
