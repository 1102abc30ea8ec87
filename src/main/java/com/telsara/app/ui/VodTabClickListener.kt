package com.telsara.app.ui

import android.view.View
import androidx.core.view.GravityCompat

/**
 * Click on an episode row of VodPlayerActivity's drawer list (EpisodeAdapter). The drawer closes;
 * the playing episode is left alone, any other one becomes the playing episode (progress of the
 * current one saved first, as playNextEpisode does) and starts through playEpisode.
 */
class VodTabClickListener(
    private val position: Int,
    private val activity: VodPlayerActivity,
    private val isPlaying: Boolean,
    private val episode: EpisodeData
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        if (isPlaying) return
        activity.savePlaybackProgress()
        activity.episodeChanging = true
        activity.hideAutoNextOverlay()
        activity.currentSeasonIndex = activity.lastSeasonIndex
        activity.currentItemIndex = position
        activity.refreshChannelList()
        activity.playEpisode(episode)
    }
}
