/*
 * Switches the shorts player to page pos from page prevIndex: it stops and empties the shared
 * player, moves its output from the old page's PlayerView to the new one, and starts loading the
 * new episode in the background. Holders are looked up in the pager's first child taken as a
 * RecyclerView, so pages not laid out at that moment are skipped.
 */
package com.telsara.app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShortsPageSwitchAction(private val activity: ShortsPlayerActivity, private val pos: Int, private val prevIndex: Int) : () -> Unit {
    override fun invoke() {
        // The index is updated first so later code on the activity already sees the new page.
        activity.currentIndex = pos
        activity.player?.stop()
        activity.player?.clearMediaItems()

        // Handle attach/detach views
        val rec = activity.viewPager.getChildAt(0) as? RecyclerView
        if (rec != null) {
            // A holder is null when its page is not attached, and then only the other page is
            // rewired.
            val prevHolder = rec.findViewHolderForAdapterPosition(prevIndex) as? ShortsViewHolder
            prevHolder?.playerView?.setPlayer(null)
            prevHolder?.playerView?.setUseController(false)

            val newHolder = rec.findViewHolderForAdapterPosition(pos) as? ShortsViewHolder
            newHolder?.playerView?.setPlayer(activity.player)
            newHolder?.playerView?.setUseController(false)
            
            // The player has just been stopped, so the overlay is shown; with no player, null ==
            // false is false and it stays hidden.
            newHolder?.setPlayPauseOverlayVisible(activity.player?.isPlaying() == false)
        }

        // Resolve new page item
        val episode = activity.episodes.getOrNull(pos)
        if (episode != null) {
            val currentRec = activity.viewPager.getChildAt(0) as? RecyclerView
            if (currentRec != null) {
                val currentHolder = currentRec.findViewHolderForAdapterPosition(pos) as? ShortsViewHolder
                currentHolder?.loadingProgressBar?.setVisibility(View.VISIBLE)
                // Per-episode load state is reset before the new job starts, and the previous job
                // is cancelled first.
                activity.pendingKeys.clear()
                activity.resolvedUrls.clear()
                activity.loadedCount = 0

                activity.loadJob?.cancel()
                activity.loadJob = activity.lifecycleScope.launch(Dispatchers.IO) {
                    activity.loadEpisode(episode, currentHolder)
                }
            }
        }
    }
}
