/*
 * Plays one of three fixed HLS streams in a PlayerView and shows the player's state in a text
 * line. onCreate builds one ExoPlayer and attaches it to the view, along with a listener that
 * writes state changes and errors to statusText. Each button calls playStream with its own entry
 * in streamUrls, or stops playback. The view is resumed and paused with the activity's lifecycle,
 * and the player is released in onDestroy.
 */
package com.telsara.app.ui

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import com.telsara.app.R

class SimpleTestPlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    /**
     * Set in onCreate, so any access before that throws, and it must not be used after onDestroy
     * releases it.
     */
    internal lateinit var player: ExoPlayer
    internal lateinit var statusText: TextView

    companion object {
        /**
         * Each stream button plays its own entry: the first button uses index 0, the second index
         * 1 and the third index 2.
         */
        internal val streamUrls = arrayOf(
            "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8",
            "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_4x3/bipbop_4x3_variant.m3u8",
            "https://playertest.longtailvideo.com/adaptive/wowzaid3/playlist.m3u8"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_test_player)

        playerView = findViewById(R.id.player_view)
        statusText = findViewById(R.id.status_text)

        player = ExoPlayer.Builder(this).build()
        playerView.player = player
        playerView.useController = true

        // Set up player listener
        player.addListener(object : androidx.media3.common.Player.Listener {
            // Maps the four Player states to a label; any other value shows "Unknown".
            override fun onPlaybackStateChanged(playbackState: Int) {
                val state = when (playbackState) {
                    androidx.media3.common.Player.STATE_IDLE -> "Idle"
                    androidx.media3.common.Player.STATE_BUFFERING -> "Buffering"
                    androidx.media3.common.Player.STATE_READY -> "Ready"
                    androidx.media3.common.Player.STATE_ENDED -> "Ended"
                    else -> "Unknown"
                }
                statusText.text = "State: $state"
                Log.d("SimpleTestPlayer", "Playback state: $state")
            }

            // Errors raised while loading or decoding arrive here asynchronously, not in
            // playStream's catch block.
            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                statusText.text = "Error: ${error.message}"
                Log.e("SimpleTestPlayer", "Player error: ${error.errorCode}, ${error.message}", error)
            }
        })

        val btnStream1 = findViewById<Button>(R.id.stream1_button)
        val btnStream2 = findViewById<Button>(R.id.stream2_button)
        val btnStream3 = findViewById<Button>(R.id.stream3_button)
        val btnStop = findViewById<Button>(R.id.stop_button)

        btnStream1.setOnClickListener {
            playStream(streamUrls[0])
        }

        btnStream2.setOnClickListener {
            playStream(streamUrls[1])
        }

        btnStream3.setOnClickListener {
            playStream(streamUrls[2])
        }

        btnStop.setOnClickListener {
            // stop() keeps the player and its listener, so a later playStream call can prepare it
            // again.
            player.stop()
            statusText.text = "Stopped"
            Log.d("SimpleTestPlayer", "Playback stopped")
        }
    }

    /**
     * Builds an HLS source over DefaultHttpDataSource for the URL, replaces any current source,
     * then prepares and starts playback. The success log only means these calls returned;
     * buffering and failures are reported later through the listener.
     */
    internal fun playStream(url: String) {
        try {
            Log.d("SimpleTestPlayer", "Starting stream: $url")
            statusText.text = "Loading stream..."

            val mediaItem = MediaItem.fromUri(url)
            val hlsMediaSource = HlsMediaSource.Factory(DefaultHttpDataSource.Factory())
                .createMediaSource(mediaItem)

            player.setMediaSource(hlsMediaSource)
            player.prepare()
            player.play()

            Log.d("SimpleTestPlayer", "Stream started successfully")
        } catch (e: Exception) {
            Log.e("SimpleTestPlayer", "Failed to play stream", e)
            statusText.text = "Failed to play: ${e.message}"
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart and onResume, like onPause and onStop, make the same call, so the view is
        // resumed whenever the activity becomes visible and paused whenever it leaves.
        playerView.onResume()
    }

    override fun onResume() {
        super.onResume()
        playerView.onResume()
    }

    override fun onPause() {
        super.onPause()
        playerView.onPause()
    }

    override fun onStop() {
        super.onStop()
        playerView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After release() the player cannot be prepared or played again, so it comes last in the
        // activity's life.
        player.release()
        Log.d("SimpleTestPlayer", "Simple Test Player destroyed")
    }
}
