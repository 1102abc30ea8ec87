package com.telsara.app.ui

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.util.UnstableApi
import androidx.recyclerview.widget.RecyclerView

/**
 * Pages of the shorts pager, one per episode. A page only shows video once the activity attaches
 * the shared player to its view; binding applies the saved resize mode, attaches the player to
 * the current page and detaches it from any other page a recycled holder still shows.
 */
@UnstableApi
class ShortsPagerAdapter(
    private val activity: ShortsPlayerActivity,
    private val pageCount: Int,
) : RecyclerView.Adapter<EpisodePageViewHolder>() {

    override fun getItemCount(): Int = pageCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodePageViewHolder =
        EpisodePageViewHolder(FrameLayout(parent.context))

    override fun onBindViewHolder(holder: EpisodePageViewHolder, position: Int) {
        holder.playerView.player = if (position == activity.currentIndex) activity.player else null
        holder.playerView.resizeMode = PlayerPrefs.resizeMode(activity)
    }
}
