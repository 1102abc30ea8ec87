package com.telsara.app.ui

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

class EpisodeAdapter(
    private val activity: VodPlayerActivity,
    private val episodes: List<EpisodeData>,
    private val currentEpisodeId: Int,
    private val currentSeasonNum: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = activity.getLayoutInflater().inflate(R.layout.item_channel_list, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ChannelViewHolder
        val episode = episodes[position]
        
        var isPlaying = false
        // An episode counts as playing only if its number matches and the season on screen is the
        // playing season. This stops the same episode number in other seasons from being
        // highlighted.
        if (episode.episodeNumber == currentEpisodeId) {
            val season = activity.currentSeasonIndex
            // An out-of-range season index counts as not playing.
            val seasonObj = activity.seasons.getOrNull(season)
            if (seasonObj?.seasonNumber == currentSeasonNum) {
                isPlaying = true
            }
        }
        
        val epNumStr = "Ep ${episode.episodeNumber}: ${episode.title}"
        val anim = viewHolder.nowPlayingAnimation
        val nameTv = viewHolder.channelName
        
        nameTv.text = epNumStr
        // This layout is shared with the channel list, and episodes have no icon.
        viewHolder.channelIcon.visibility = View.GONE
        
        val context = viewHolder.itemView.context
        if (isPlaying) {
            anim.visibility = View.VISIBLE
            // Rebinding a playing row doesn't restart an animation that is already running.
            if (!anim.isAnimating()) anim.playAnimation()
            nameTv.setTextColor(ContextCompat.getColor(context, R.color.secondary))
        } else {
            anim.visibility = View.GONE
            // Stops an animation left over from an earlier bind of this reused holder.
            anim.cancelAnimation()
            nameTv.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
        
        viewHolder.itemView.isSelected = isPlaying
        viewHolder.itemView.setOnClickListener(VodTabClickListener(position, activity, isPlaying, episode))
    }

    override fun getItemCount() = episodes.size
}
