/*
 * Runs one player-screen action when posted, picked by kind. Kinds 0 and 2 refresh the player
 * view. Kind 1 re-prepares an existing player and resumes it. Kind 3 scrolls the channel list and
 * posts a follow-up that moves focus. Any other kind restores focus to a remembered view.
 */
package com.telsara.app.ui

import android.util.Log
import android.view.View

// Posted player-screen action, chosen by [kind].
class VodPlayerAction : Runnable {

    private val kind: Int
    private val activity: VodPlayerActivity

    constructor(activity: VodPlayerActivity, kind: Int) {
        this.kind = kind
        this.activity = activity
    }

    override fun run() {
        val vodPlayerActivity = this.activity
        when (kind) {
            0 -> {
                VodPlayerActivity.refreshPlayerView(vodPlayerActivity.playerView)
                return
            }
            1 -> {
                vodPlayerActivity.exoPlayer?.let {
                    Log.d("VodPlayer", "Gentle retry \u00e2\u20ac\u201d re-preparing")
                    it.prepare()
                    it.playWhenReady = true
                }
                return
            }
            2 -> {
                VodPlayerActivity.refreshPlayerView(vodPlayerActivity.playerView)
                return
            }
            3 -> {
                // The list scrolls to currentItemIndex only when lastSeasonIndex equals
                // currentSeasonIndex. For example, both at 2 with item 5 gives row 5, while 1 and
                // 2 give row 0.
                val targetIndex = if (vodPlayerActivity.lastSeasonIndex == vodPlayerActivity.currentSeasonIndex) vodPlayerActivity.currentItemIndex else 0
                vodPlayerActivity.channelListView.scrollToPosition(targetIndex)
                // Focus then goes to the playing row once the list has scrolled (VodPlayerActionRunnable 3).
                vodPlayerActivity.channelListView.post(VodPlayerActionRunnable(vodPlayerActivity, 3))
                return
            }
            else -> {}
        }

        // Focus the last focused view if it still exists, else the player view.
        val lastFocused = vodPlayerActivity.lastFocusedViewId
        // An id of -1 means no view is remembered. The lookup searches only inside playerView, so
        // an id outside its hierarchy also falls back to the player view.
        val focusable = if (lastFocused != -1) vodPlayerActivity.playerView.findViewById<View>(lastFocused) else null
        val target = focusable ?: vodPlayerActivity.playerView
        target.requestFocus()
    }
}
