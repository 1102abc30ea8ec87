/*
 * Mirrors player events onto the short now on screen: it reports the playing state to analytics,
 * toggles the paused overlay and shows the loading spinner while buffering. The view holder is
 * looked up on every event from the view pager's first child, when that child is a RecyclerView,
 * at the activity's currentIndex. Nothing changes if that page is not bound.
 */
package com.telsara.app.ui

import android.view.View
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.util.AnalyticsHelper

class ShortsPlayerListener2(private val activity: ShortsPlayerActivity) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        AnalyticsHelper.setVideoPlaying(isPlaying)
        val recyclerView = activity.viewPager.getChildAt(0) as? RecyclerView
        // Show the paused overlay on the current short while playback is stopped
        (recyclerView?.findViewHolderForAdapterPosition(activity.currentIndex) as? ShortsViewHolder)?.let {
            it.setPlayPauseOverlayVisible(!isPlaying)
        }
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        val recyclerView = activity.viewPager.getChildAt(0) as? RecyclerView
        val holder = recyclerView?.findViewHolderForAdapterPosition(activity.currentIndex) as? ShortsViewHolder
        when (playbackState) {
            // Other states, such as idle or ended, leave the spinner as it is.
            Player.STATE_BUFFERING -> holder?.let { it.loadingProgressBar?.visibility = View.VISIBLE }
            Player.STATE_READY -> holder?.let { it.loadingProgressBar?.visibility = View.GONE }
        }
    }
}
