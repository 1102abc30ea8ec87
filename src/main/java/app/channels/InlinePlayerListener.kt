/*
 * Passes events from the inline Media3 player to the fragment of every mode listener registered in
 * LivePlayerManager, and toggles that fragment's progress indicator and keep-screen-on flag. Play
 * and pause changes are mirrored onto the external audio player when external audio is enabled. On
 * an error, a parsing-type failure gets one retry first. After that the fragment steps through its
 * fallback server list and finally asks the user to switch to full screen. modeListeners is copied
 * with toList before each loop, so the loop walks a snapshot even if listeners change during a
 * callback.
 */
package app.channels

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.playlist.PlaylistManager

class InlinePlayerListener : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        LivePlayerManager.modeListeners.toList().forEach { listener ->
            listener.fragment.apply {
                if (isPlaying) {
                    inlinePlayerProgress?.visibility = View.GONE
                    inlinePlayerView?.keepScreenOn = true
                } else {
                    inlinePlayerView?.keepScreenOn = false
                }
            }
        }

        // The isPlaying checks stop play or pause from being sent again to an external player that
        // is already in that state.
        if (isPlaying) {
            if (LivePlayerManager.externalAudioEnabled &&
                LivePlayerManager.externalAudioPlayer?.isPlaying == false
            ) LivePlayerManager.externalAudioPlayer?.play()
        } else {
            if (LivePlayerManager.externalAudioEnabled &&
                LivePlayerManager.externalAudioPlayer?.isPlaying == true
            ) LivePlayerManager.externalAudioPlayer?.pause()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        LivePlayerManager.modeListeners.toList().forEach { listener ->
            listener.fragment.apply {
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        inlinePlayerProgress?.visibility = View.VISIBLE
                    }
                    Player.STATE_READY -> {
                        inlinePlayerProgress?.visibility = View.GONE
                        inlinePlayerView?.keepScreenOn = true
                        // Each entry into READY, including after any rebuffer, syncs the
                        // fragment's active channel again.
                        syncActiveChannelWithPlayerManager()
                    }
                    Player.STATE_ENDED -> {
                        inlinePlayerProgress?.visibility = View.GONE
                        inlinePlayerView?.keepScreenOn = false
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        LivePlayerManager.modeListeners.toList().forEach { listener ->
            listener.fragment.apply {
                inlinePlayerProgress?.visibility = View.GONE
                inlinePlayerView?.keepScreenOn = false
                val errorCode = error.errorCode
                val message = error.message.orEmpty()
                // An error counts as parsing-related when it has one of three parsing error codes,
                // or when its message contains parsing or malformed, matched case-insensitively.
                val parsingOrMimeError = errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                    errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
                    errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                    message.contains("parsing", true) ||
                    message.contains("malformed", true)
                // This retry is taken only while inlineMimeTypeRetryCount is 0, and the increment
                // blocks a second attempt unless something resets it. return@apply ends handling
                // for this fragment only, so the loop goes on to the next listener.
                if (parsingOrMimeError && inlineMimeTypeRetryCount == 0 && currentPlayingIndex >= 0) {
                    inlineMimeTypeRetryCount++
                    Log.w(
                        "CategoriesFragment",
                        "Inline player parsing error. Retrying without strict MIME type mapping."
                    )
                    playInline(currentPlayingIndex, true, inlineRetryCount, true)
                    return@apply
                }
                // Server fallback is skipped for a fragment that is no longer added or has no
                // current channel.
                if (!isAdded || currentPlayingIndex < 0) return@apply
                // The fallback list is the active inline server list when it is non-empty,
                // otherwise the vodCategories entry at the playing index, otherwise empty.
                val sourceList = if (activeInlineServerList.isNotEmpty()) {
                    activeInlineServerList
                } else {
                    (PlaylistManager.vodCategories.getOrNull(currentPlayingIndex) as List<String>?).orEmpty()
                }
                // With 3 servers the limit is 2. inlineRetryCount goes from 0 to 1 (toast says
                // server 2), then from 1 to 2 (server 3), and at 2 the else branch runs.
                if (sourceList.isNotEmpty() && inlineRetryCount < sourceList.size - 1) {
                    inlineRetryCount++
                    Toast.makeText(
                        context,
                        "Switching to server ${inlineRetryCount + 1}...",
                        Toast.LENGTH_SHORT
                    ).show()
                    playInline(currentPlayingIndex, true, inlineRetryCount)
                } else {
                    Toast.makeText(
                        context,
                        "Stream error. Press Full-Screen to try in main player.",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Reached when the source list is empty or every fallback server has already
                    // been tried.
                    showInlineNeedsFullscreen(currentChannels[currentPlayingIndex].name)
                }
            }
        }
    }
}
