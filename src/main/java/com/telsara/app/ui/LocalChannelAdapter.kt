/*
 * Binds LocalPlayerActivity's channel list from its parallel lists. The item count comes from
 * channelUrls, and each row reads channelNames, channelLogos and channelIds at the same position.
 * A shorter list gives an empty name or a null logo or id. The row whose id equals
 * playingChannelId is highlighted, and every row's click goes to ChannelListClickListener.
 */
package com.telsara.app.ui

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.channels.NetworkHelper
import com.telsara.app.R

class LocalChannelAdapter(val activity: LocalPlayerActivity, val sourceId: Long) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = activity.channelUrls.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.item_channel_list, parent, false)
        return ChannelViewHolder4(view)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as ChannelViewHolder4
        val name = activity.channelNames.getOrNull(position) ?: ""
        val logo = activity.channelLogos.getOrNull(position)
        val channelId = activity.channelIds.getOrNull(position)
        // The playing state is decided by id rather than position, so the highlight follows the
        // channel even if positions change.
        val isPlaying = channelId == activity.playingChannelId
        val anim = h.animation
        val nameView = h.name
        nameView.text = name
        val context = h.itemView.context
        if (isPlaying) {
            anim.visibility = View.VISIBLE
            // Checking isAnimating avoids restarting the animation when the playing row is
            // rebound.
            if (!anim.isAnimating) anim.playAnimation()
            nameView.setTextColor(ContextCompat.getColor(context, R.color.secondary))
        } else {
            anim.visibility = View.GONE
            // Recycled holders must cancel the animation, or a row reused from the playing channel
            // would keep animating.
            anim.cancelAnimation()
            nameView.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
        NetworkHelper.loadIconImage(h.icon, logo)
        h.itemView.isSelected = isPlaying
        // A fresh listener is set on each bind so the captured position matches the row's current
        // data.
        h.itemView.setOnClickListener(ChannelListClickListener(sourceId, activity, position))
    }
}
