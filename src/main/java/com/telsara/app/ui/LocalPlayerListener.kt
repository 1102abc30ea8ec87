/*
 * Reacts to Media3 player events for LocalPlayerActivity. It keeps a separate external audio
 * player in step with video play and pause, and toggles the loading spinner and error text. It
 * also drives recovery through state held on the activity: retryCount, mimeTypeRetryCount,
 * currentServerIndex, retryHandler and retryRunnable. Reaching STATE_READY clears retryCount and
 * cancels any pending retry. Errors escalate from one MIME-relaxed replay, to delayed retries, to
 * the next server in channelServerLists, and finally to tryFallbackOrShowError.
 */
package com.telsara.app.ui

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.telsara.app.util.AnalyticsHelper

open class LocalPlayerListener(
    val activity: LocalPlayerActivity
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        AnalyticsHelper.setVideoPlaying(isPlaying)
        // Keep the external audio player in step with the video player
        if (isPlaying) {
            // The audio player is started only if it is not already playing, and paused only if it
            // is playing, so repeated callbacks do not reissue the same command.
            if (activity.isExternalAudioActive() && activity.getAudioPlayer() != null && !activity.getAudioPlayer()!!.isPlaying) {
                activity.getAudioPlayer()?.play()
            }
        } else if (activity.isExternalAudioActive() && activity.getAudioPlayer() != null && activity.getAudioPlayer()!!.isPlaying) {
            activity.getAudioPlayer()?.pause()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // Other states leave the spinner as it is. STATE_IDLE neither shows nor hides it.
            Player.STATE_BUFFERING -> activity.loadingSpinner.visibility = View.VISIBLE
            Player.STATE_READY -> {
                activity.loadingSpinner.visibility = View.GONE
                activity.errorText.visibility = View.GONE
                activity.retryCount = 0 // reset on success
                // Cancels any retry that onPlayerError scheduled but that has not run yet, so a
                // stream that recovered on its own is not reloaded.
                activity.retryHandler.removeCallbacks(activity.retryRunnable)
                activity.applyPersistentQuality()
                activity.ensureAudioEnabled()
                // Load external audio track for the current channel
                activity.setupExternalAudioForCurrentChannel()
            }
            // Live detection is a URL substring test. Any URL containing "/live/", "stream" or
            // "play", or ending in ".m3u8" or ".ts", counts as live. For VOD URLs, STATE_ENDED
            // does nothing.
            Player.STATE_ENDED -> {
                // Live streams should not end. If a live stream hits the ended state,
                // immediately reconnect with the retry system and keep the loading spinner visible.
                val isLiveStream = activity.streamUrl?.contains("/live/") == true ||
                        activity.streamUrl?.contains("stream") == true ||
                        activity.streamUrl?.endsWith(".m3u8") == true ||
                        activity.streamUrl?.endsWith(".ts") == true ||
                        activity.streamUrl?.contains("play") == true
                if (isLiveStream && !activity.isChannelSwitching) {
                    Log.d("LocalPlayer", "Live stream reached STATE_ENDED (socket closed). Reconnecting...")
                    activity.loadingSpinner.visibility = View.VISIBLE
                    activity.retryHandler.removeCallbacks(activity.retryRunnable)
                    // The pending posted copy is removed first, so retryRunnable runs once,
                    // immediately, instead of also running later from the handler.
                    activity.retryRunnable.run()
                }
            }
            else -> {}
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors during a channel switch change no counters and trigger no retry.
        if (activity.isChannelSwitching) {
            Log.d("LocalPlayer", "Ignoring error during switch: ${error.errorCodeName}")
            return
        }

        // ── MIME type fallback: retry once without strict MIME type mapping ──
        val isUnparsableStream = error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                                 error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
                                 error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                                 error.message?.contains("parsing", ignoreCase = true) == true ||
                                 error.message?.contains("malformed", ignoreCase = true) == true
        
        // Only the first parsing-type error takes this path. This listener never resets
        // mimeTypeRetryCount, so later parsing errors fall through to the normal retry logic.
        if (isUnparsableStream && activity.mimeTypeRetryCount == 0) {
            activity.mimeTypeRetryCount++
            Log.w("LocalPlayer", "Parsing error detected. Retrying without strict MIME type mapping.")
            activity.loadingSpinner.visibility = View.VISIBLE
            activity.errorText.visibility = View.GONE
            // If streamUrl is null, nothing is replayed but the method still returns, leaving the
            // spinner visible.
            activity.streamUrl?.let { url ->
                activity.playServerUrl(url, true)
            }
            return
        }
        
        // This test is narrower than the one in onPlaybackStateChanged. URLs ending in ".ts" or
        // containing only "play" are treated as VOD here, so they get VOD's retry count and delay.
        val isLiveStream = activity.streamUrl?.contains("/live/") == true || 
                          activity.streamUrl?.contains("stream") == true ||
                          activity.streamUrl?.endsWith(".m3u8") == true
        
        // DRM detection only adds a log line; the error then continues through the same checks as
        // any other.
        val isDrmError = error.errorCode == 6006 ||
                         error.errorCode == 6007 ||
                         error.errorCode == 6004 ||
                         error.message?.contains("DRM") == true ||
                         error.message?.contains("drm") == true ||
                         error.message?.contains("Crypto") == true
        
        if (isDrmError) {
            Log.e("LocalPlayer", "DRM Error: ${error.errorCodeName}, message: ${error.message}")
        }
        
        val msg = error.message ?: ""
        // These matches are case-sensitive. A message mentioning the loopback address, "connection
        // refused" or "proxy" skips all retries and goes straight to the fallback.
        val isNetworkError = msg.contains("127.0.0.1") || msg.contains("connection refused") || msg.contains("proxy")
        
        if (isNetworkError) {
            activity.tryFallbackOrShowError("Stream unavailable.")
            return
        }
        
        // Falling behind the live window is handled by jumping back to the live edge and
        // re-preparing, without using up a retry.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            activity.getPlayer()?.seekToDefaultPosition()
            activity.getPlayer()?.prepare()
            return
        }
        
        // When this is true, the block below is skipped and the method ends with no retry, server
        // switch or message.
        val isCodecError = error.errorCode == 5001 || error.errorCode == 5002 || 
                          error.message?.contains("AudioSink") == true
        
        if (!isCodecError) {
            // Live streams retry once, VOD up to MAX_RETRIES
            val maxRetries = if (isLiveStream) 1 else activity.MAX_RETRIES
            if (activity.retryCount < maxRetries) {
                activity.retryCount++
                activity.loadingSpinner.visibility = View.VISIBLE
                activity.errorText.visibility = View.GONE
                
                // Removing before posting keeps at most one retry pending on the handler.
                activity.retryHandler.removeCallbacks(activity.retryRunnable)
                // Live streams get 1s, VOD gets 3s
                val delay = if (isLiveStream) 1000L else 3000L
                activity.retryHandler.postDelayed(activity.retryRunnable, delay)
            } else {
                // A channel index with no server list yields an empty list, which goes straight to
                // the final error branch.
                val servers = activity.channelServerLists.getOrNull(activity.currentChannelIndex) ?: emptyList()
                // Example with 3 servers at index 0: the index becomes 1, the log shows "2/3" and
                // the toast reads "Server 1 failed. Trying server 2...". At index 2 the else
                // branch runs.
                if (servers.size > 1 && activity.currentServerIndex < servers.lastIndex) {
                    activity.currentServerIndex++
                    val nextServer = servers.getOrNull(activity.currentServerIndex)
                    if (nextServer != null) {
                        Log.d("LocalPlayer", "Auto-switching to server ${activity.currentServerIndex + 1}/${servers.size}")
                        // The new server starts with a fresh retry budget.
                        activity.retryCount = 0
                        activity.playServerUrl(nextServer)
                        Toast.makeText(activity, "Server ${activity.currentServerIndex} failed. Trying server ${activity.currentServerIndex + 1}...", Toast.LENGTH_SHORT).show()
                        return
                    }
                } else {
                    // Reached with zero or one server, or once the last server has failed.
                    // currentServerIndex is not reset here.
                    activity.tryFallbackOrShowError("All servers failed. Try another channel.")
                    activity.retryCount = 0 // reset limit for next channel play
                }
            }
        }
    }
}
