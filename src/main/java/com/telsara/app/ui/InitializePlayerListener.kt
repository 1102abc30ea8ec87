/*
 * Links player events to the activity's loading and error views and retries playback after
 * failures. Buffering shows the spinner, and ready hides both the spinner and the error text. An
 * error keeps the spinner visible, logs the failure and, three seconds later, calls
 * restartPlayback on the main thread to prepare the player again and resume playback.
 */
package com.telsara.app.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import java.net.ConnectException

class InitializePlayerListener(private val activity: LocalPlayerActivityold) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> activity.loadingSpinner.visibility = View.VISIBLE
            Player.STATE_READY -> {
                activity.loadingSpinner.visibility = View.GONE
                activity.errorText.visibility = View.GONE
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        activity.loadingSpinner.visibility = View.VISIBLE
        activity.errorText.visibility = View.GONE

        // Silent restart: the error text stays hidden, the error is only logged
        
        val cause = error.cause
        // The extra log line appears only when the HTTP data source failed with a ConnectException
        // underneath.
        if (cause is HttpDataSource.HttpDataSourceException && cause.cause is ConnectException) {
             Log.e("LocalPlayer", "Turbo Engine connection failed")
        }
        
        Log.e("LocalPlayer", "Player Error: ${error.message}", error)

        // Retry playback after 3 seconds
        Handler(Looper.getMainLooper()).postDelayed({ restartPlayback(activity) }, 3000)
    }

    companion object {
        /**
         * Nothing happens when player is null; otherwise prepare restarts loading from the idle
         * state that an error leaves the player in.
         */
        fun restartPlayback(activity: LocalPlayerActivityold) {
            activity.player?.prepare()
            activity.player?.playWhenReady = true
        }
    }
}
