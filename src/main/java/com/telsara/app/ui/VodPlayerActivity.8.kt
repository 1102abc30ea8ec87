/*
 * Intercepts every key event before the focused view sees it and decides, for each key-down,
 * whether to consume it with a custom action or hand it to the default dispatch. The route depends
 * on shared state checked in order: whether the audioButton view is showing, whether the start
 * drawer is open, and whether the player controller is fully visible. D-pad keys move focus
 * between the controller's buttons along a fixed grid of view ids. Media keys call the seek, play,
 * pause and episode helpers declared elsewhere in the class. Along the way the ids of focus
 * targets are written into integer fields that other code in the class can read.
 */
package com.telsara.app.ui

import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.telsara.app.R

// This part of the VOD player activity covers remote and keyboard key handling: it routes
// D-pad and media keys to the player controls, the drawer and the focusable buttons, and it
// maps seek, play, pause and episode keys to their actions.
// Members used here and declared elsewhere in the class:
//   fun hasMoreEpisodes(): Boolean
//   fun playNextEpisode()
//   fun playPreviousEpisode()
//   fun seekBy(offset: Long)
//   fun findCenterControl(): View?
//   fun onBackPressed()
@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    /**
     * Read on every D-pad and Enter key. As a lateinit it must be assigned before the first key
     * arrives, or the access throws UninitializedPropertyAccessException.
     */
    lateinit var drawerLayout: DrawerLayout
    /**
     * Top of the ancestor walk in dispatchKeyEvent, and the source of findViewById lookups for
     * controller views such as the progress bar and the rewind and fast-forward buttons.
     */
    lateinit var playerView: PlayerView

    var currentMediaItem: MediaItem? = null

    /**
     * Together with seasons, currentItemIndex and retryCount2, decides whether the next and
     * previous media keys switch episodes or fall back to default handling.
     */
    var isSeries = false
    /**
     * Only its emptiness is checked here, as a condition for the previous-episode key.
     */
    var seasons: List<Any?> = emptyList()
    /**
     * The previous-episode key is honoured when this is above zero or retryCount2 is above zero.
     * With index 0 and retryCount2 0 the key is passed on.
     */
    var currentItemIndex = 0
    /**
     * Overwritten with the id of the view chosen as focus target when the controller is revealed
     * or a left or right key seeks. It becomes -1 when no target view exists.
     */
    var retryCount = 0
    var retryCount2 = 0
    /**
     * On a TV, receives the id of the view focused inside the player view at the time of each
     * key-down.
     */
    var pendingSeekOffset = 0
    /**
     * When visible, this is the first target of D-pad down and takes priority over captionsButton.
     */
    var contentView: View? = null
    var captionsButton: View? = null
    /**
     * Second in the D-pad down order from the progress bar, and used only while visible.
     */
    var autoNextCountdownView: View? = null
    /**
     * While visible, every key-down, Back included, skips the custom routing below.
     */
    var audioButton: View? = null

    /**
     * Focus target for D-pad up from the previous-episode or rewind buttons.
     */
    var backButton: View? = null
    /**
     * Focus target for D-pad up from the center play and pause buttons. It is also the fallback
     * when the picture-in-picture button cannot take focus.
     */
    var aspectRatioButton: View? = null
    var controlsPanelView: View? = null

    var prevEpisodeButton: View? = null
    var nextEpisodeButton: View? = null

    /**
     * Nullable, so every use below checks it before calling play or pause.
     */
    var exoPlayer: ExoPlayer? = null

    /**
     * Returning true consumes the event. Any path that neither returns true nor returns super's
     * result falls out of the when and reaches the final super call, so an unmatched focus id
     * still gets the framework's normal focus search. Only key-down events are customized; key-up
     * events always go to the default dispatch.
     */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Copied to a local so the null checks below can smart-cast; a mutable property cannot be
        // smart-cast between the check and its use.
        val player = exoPlayer

        // On a TV, remember the id of the focused view when it lies inside the player view.
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            // Any failure while reading the UI mode counts as not a TV. Focus recording is then
            // skipped instead of breaking key dispatch.
            val isTelevision =
                    try {
                        val uiManager =
                                getSystemService(
                                        android.content.Context.UI_MODE_SERVICE
                                ) as? android.app.UiModeManager
                        uiManager?.currentModeType ==
                                android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                    } catch (e: Exception) {
                        false
                    }
            if (isTelevision) {
                val currentFocus = currentFocus
                // Focus on the player view itself is ignored; only a descendant's id is recorded.
                if (currentFocus != null && currentFocus != playerView) {
                    var isChildOfPlayer = false
                    var parent = currentFocus as android.view.View
                    // Walks up the parent chain until it reaches playerView or a parent that is
                    // not a View, which ends the hierarchy. For example, focus on the fast-forward
                    // button nested in the controller layout climbs through its containers, meets
                    // playerView and sets the flag.
                    while (!isChildOfPlayer) {
                        if (parent == playerView) {
                            isChildOfPlayer = true
                        } else {
                            val nextParent = parent.parent
                            if (nextParent is android.view.View) {
                                parent = nextParent
                            } else {
                                break
                            }
                        }
                    }
                    if (isChildOfPlayer) {
                        // The id is stored before the key is routed below, so it reflects focus as
                        // it was when the key was pressed.
                        pendingSeekOffset = currentFocus.id
                    }
                }
            }
        }

        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            // While this view is visible, keys go straight to the default handling.
            audioButton?.let { popup ->
                if (popup.visibility == android.view.View.VISIBLE) {
                    return super.dispatchKeyEvent(event)
                }
            }
            // Each branch either returns or falls through to the super call at the end. A D-pad
            // branch whose drawer or focus conditions match nothing also falls through.
            when (event.keyCode) {
                // Back and Escape are always consumed and routed to onBackPressed, so the default
                // dispatch never sees them.
                android.view.KeyEvent.KEYCODE_BACK, android.view.KeyEvent.KEYCODE_ESCAPE -> {
                    onBackPressed()
                    return true
                }
                // Rewind and fast-forward pass a fixed 10000 to seekBy, then reveal the controller
                // so the new position shows on the progress bar.
                android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    seekBy(-10000L)
                    playerView.showController()
                    return true
                }
                android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    seekBy(10000L)
                    playerView.showController()
                    return true
                }
                // Consumed only when another episode follows. Otherwise, for example on a film,
                // the key goes to the default dispatch.
                android.view.KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    if (isSeries && hasMoreEpisodes()) {
                        playNextEpisode()
                        return true
                    }
                    return super.dispatchKeyEvent(event)
                }
                // Requires a series with at least one season and either a nonzero currentItemIndex
                // or a nonzero retryCount2.
                android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    if (isSeries && seasons.isNotEmpty() &&
                                    (currentItemIndex > 0 || retryCount2 > 0)
                    ) {
                        playPreviousEpisode()
                        return true
                    }
                    return super.dispatchKeyEvent(event)
                }
                // With the drawer open, up falls through, so the drawer's own focus handling moves
                // between its items.
                android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        // When the controller is hidden, the first press only reveals it and
                        // focuses the center control.
                        if (!playerView.isControllerFullyVisible) {
                            val target = findCenterControl()
                            retryCount = target?.id ?: -1
                            playerView.showController()
                            target?.requestFocus()
                            return true
                        } else {
                            // Called again even when the controller is already visible, so it
                            // stays shown while focus moves.
                            playerView.showController()
                            val currentFocusId = currentFocus?.id
                            when {
                                // Up moves focus one row at a time: from the bottom button row to
                                // the progress bar, from the progress bar to the center control,
                                // and from the transport row to the top row. For example, focus on
                                // btn_subtitle goes to exo_progress.
                                currentFocusId == R.id.btn_quality ||
                                        currentFocusId == R.id.btn_subtitle ||
                                        currentFocusId == R.id.btn_mic ||
                                        currentFocusId == R.id.btn_download ||
                                        currentFocusId == R.id.btn_channel_list -> {
                                    val target =
                                            playerView.findViewById<View>(
                                                    androidx.media3.ui.R.id.exo_progress
                                            )
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == androidx.media3.ui.R.id.exo_progress -> {
                                    val target = findCenterControl()
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == R.id.btn_prev_episode ||
                                        currentFocusId == androidx.media3.ui.R.id.exo_rew -> {
                                    val target = backButton
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == R.id.btn_center_play ||
                                        currentFocusId == R.id.btn_center_pause -> {
                                    val target = aspectRatioButton
                                    target?.requestFocus()
                                    return true
                                }
                                // The right end of the transport row goes up to picture-in-picture
                                // only when that button is visible and focusable. Otherwise it
                                // goes to the aspect-ratio button.
                                currentFocusId == androidx.media3.ui.R.id.exo_ffwd ||
                                        currentFocusId == R.id.btn_next_episode -> {
                                    // The picture-in-picture button when it can take focus
                                    val pipButton = playerView.findViewById<View>(R.id.btn_pip)
                                    val target =
                                            if (pipButton != null &&
                                                            pipButton.visibility ==
                                                                    android.view.View.VISIBLE &&
                                                            pipButton.isFocusable
                                            )
                                                    pipButton
                                            else aspectRatioButton
                                    target?.requestFocus()
                                    return true
                                }
                                // Up from the top row has nowhere further to go, so it hides the
                                // controller and consumes the key.
                                currentFocusId == R.id.btn_back ||
                                        currentFocusId == R.id.btn_aspect_ratio ||
                                        currentFocusId == R.id.btn_pip ||
                                        currentFocusId == R.id.btn_downloads_queue -> {
                                    playerView.hideController()
                                    return true
                                }
                            }
                        }
                    }
                }
                // Mirrors the up mapping in reverse: top row to transport row, transport row to
                // progress bar, progress bar to bottom row. Down from the bottom row hides the
                // controller.
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        if (!playerView.isControllerFullyVisible) {
                            // Parsed as contentView when visible, otherwise captionsButton; the
                            // null ?: places the fallback inside the else branch only.
                            val target =
                                    if (contentView?.visibility == android.view.View.VISIBLE)
                                            contentView
                                    else null
                                            ?: captionsButton
                            retryCount = target?.id ?: -1
                            playerView.showController()
                            target?.requestFocus()
                            return true
                        } else {
                            playerView.showController()
                            val currentFocusId = currentFocus?.id
                            when {
                                // Down from back lands on rewind, from aspect ratio on the center
                                // control, and from picture-in-picture or the downloads queue on
                                // fast-forward, which keeps each column aligned.
                                currentFocusId == R.id.btn_back -> {
                                    val target =
                                            playerView.findViewById<View>(
                                                    androidx.media3.ui.R.id.exo_rew
                                            )
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == R.id.btn_aspect_ratio -> {
                                    val target = findCenterControl()
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == R.id.btn_pip ||
                                        currentFocusId == R.id.btn_downloads_queue -> {
                                    val target =
                                            playerView.findViewById<View>(
                                                    androidx.media3.ui.R.id.exo_ffwd
                                            )
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == R.id.btn_prev_episode ||
                                        currentFocusId == androidx.media3.ui.R.id.exo_rew ||
                                        currentFocusId == R.id.btn_center_play ||
                                        currentFocusId == R.id.btn_center_pause ||
                                        currentFocusId == androidx.media3.ui.R.id.exo_ffwd ||
                                        currentFocusId == R.id.btn_next_episode -> {
                                    val target =
                                            playerView.findViewById<View>(
                                                    androidx.media3.ui.R.id.exo_progress
                                            )
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == androidx.media3.ui.R.id.exo_progress -> {
                                    // The order is contentView, then autoNextCountdownView, each
                                    // only while visible, then captionsButton. For example, with
                                    // contentView gone and the countdown showing, focus goes to
                                    // the countdown.
                                    val target =
                                            if (contentView?.visibility == android.view.View.VISIBLE)
                                                    contentView
                                            else null
                                                    ?: if (autoNextCountdownView?.visibility ==
                                                                    android.view.View.VISIBLE
                                                    )
                                                            autoNextCountdownView
                                                    else null
                                                            ?: captionsButton
                                    target?.requestFocus()
                                    return true
                                }
                                // Down from the bottom row hides the controller, the opposite end
                                // of the up mapping.
                                currentFocusId == R.id.btn_quality ||
                                        currentFocusId == R.id.btn_subtitle ||
                                        currentFocusId == R.id.btn_mic ||
                                        currentFocusId == R.id.btn_download ||
                                        currentFocusId == R.id.btn_channel_list -> {
                                    playerView.hideController()
                                    return true
                                }
                            }
                        }
                    }
                }
                // When a controller button other than the progress bar has focus, left only keeps
                // the controller shown and falls through. The default dispatch then moves focus to
                // the neighbouring button.
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        if (playerView.isControllerFullyVisible &&
                                        currentFocus != null &&
                                        currentFocus != playerView &&
                                        currentFocus?.id != androidx.media3.ui.R.id.exo_progress
                        ) {
                            playerView.showController()
                        } else {
                            // In every other case, including a hidden controller or a focused
                            // progress bar, left seeks by -10000 and leaves focus on the progress
                            // bar. Repeated presses therefore keep taking this seek branch.
                            seekBy(-10000L)
                            retryCount = androidx.media3.ui.R.id.exo_progress
                            playerView.showController()
                            val target =
                                    playerView.findViewById<View>(
                                            androidx.media3.ui.R.id.exo_progress
                                    )
                            target?.requestFocus()
                            return true
                        }
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // With the drawer open, right closes it and returns focus to the player. The
                    // exception is the seasons spinner, where the key goes to the spinner's
                    // default handling.
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        if (currentFocus?.id == R.id.spinner_seasons_player) {
                            return super.dispatchKeyEvent(event)
                        }
                        drawerLayout.closeDrawer(Gravity.START)
                        playerView.requestFocus()
                        return true
                    } else {
                        // Same split as left: on a button other than the progress bar, right falls
                        // through to default focus movement. Otherwise it seeks by 10000 and
                        // focuses the progress bar.
                        if (playerView.isControllerFullyVisible &&
                                        currentFocus != null &&
                                        currentFocus != playerView &&
                                        currentFocus?.id != androidx.media3.ui.R.id.exo_progress
                        ) {
                            playerView.showController()
                        } else {
                            seekBy(10000L)
                            retryCount = androidx.media3.ui.R.id.exo_progress
                            playerView.showController()
                            val target =
                                    playerView.findViewById<View>(
                                            androidx.media3.ui.R.id.exo_progress
                                    )
                            target?.requestFocus()
                            return true
                        }
                    }
                }
                // The three Enter keys share one action. With the drawer open they fall through,
                // so drawer items can be selected.
                android.view.KeyEvent.KEYCODE_ENTER,
                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        // When a controller button has focus, the key falls through to super, so
                        // the button receives its click.
                        if (playerView.isControllerFullyVisible) {
                            // Play/pause is toggled only while the player or the progress bar has focus
                            if (currentFocus == null ||
                                            currentFocus == playerView ||
                                            currentFocus?.id == androidx.media3.ui.R.id.exo_progress
                            ) {
                                if (player != null) {
                                    if (player.isPlaying) player.pause() else player.play()
                                }
                                playerView.showController()
                                return true
                            }
                        } else {
                            // With the controller hidden, the first press only reveals it,
                            // focusing the center control or, if none is found, the mic button.
                            // Playback state is not changed.
                            val target =
                                    findCenterControl() ?: playerView.findViewById<View>(R.id.btn_mic)
                            retryCount = target?.id ?: -1
                            playerView.showController()
                            target?.requestFocus()
                            return true
                        }
                    }
                }
                // The dedicated media keys act regardless of drawer or controller state. They are
                // always consumed, even when the player is null.
                android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    if (player != null) {
                        if (player.isPlaying) player.pause() else player.play()
                    }
                    return true
                }
                android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    player?.play()
                    return true
                }
                android.view.KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    player?.pause()
                    return true
                }
            }
        }

        // Reached by key-up events and by every key-down that no branch consumed.
        return super.dispatchKeyEvent(event)
    }

}
