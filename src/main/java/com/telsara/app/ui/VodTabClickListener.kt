package com.telsara.app.ui

import android.view.View
import androidx.core.view.GravityCompat

/**
 * A tap on one row of the player's episode list (EpisodeAdapter). The list shows the season at
 * the activity's lastSeasonIndex, and position is the row's index in that season. A tap on the
 * episode that is playing only closes the drawer; any other episode is played as
 * playNextEpisode plays one: progress saved, the playing season and item moved to the tapped
 * row, then playEpisode. The drawer closes in both cases.
 */
class VodTabClickListener(
    private val position: Int,
    private val activity: VodPlayerActivity,
    private val isPlaying: Boolean,
    private val episode: EpisodeData
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (!isPlaying) {
            activity.savePlaybackProgress()
            activity.episodeChanging = true
            activity.hideAutoNextOverlay()
            activity.currentSeasonIndex = activity.lastSeasonIndex
            activity.currentItemIndex = position
            activity.playEpisode(episode)
        }
        activity.drawerLayout.closeDrawer(GravityCompat.START)
    }
}
