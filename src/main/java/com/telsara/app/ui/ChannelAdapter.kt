/*
 * Lists channels with a name and a logo and reports the tapped channel through a callback. It
 * plays a fall-down entry animation the first time a row further down the list is bound.
 * setAnimation compares the position with lastPosition and then advances it, so scrolling back to
 * rows already seen does not replay the animation.
 */
package com.telsara.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.telsara.app.R
import com.telsara.app.model.Channel

class ChannelAdapter(
    private val channels: List<Channel>,
    private val onClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    private var lastPosition = -1

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // For example, binding positions 0, 1 and 2 animates each one, but binding 1 again
        // afterwards does not, because 1 is not greater than 2.
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, R.anim.item_animation_fall_down)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_channel_name)
        val icon: ImageView = view.findViewById(R.id.img_channel_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = channels[position]
        holder.name.text = channel.name
        
        // Backticks and double quotes are removed and whitespace is trimmed before the empty
        // check, so a logo made only of quotes or blanks gets the default icon.
        val logoUrl = channel.logo?.replace("`", "")?.replace("\"", "")?.trim()
        if (!logoUrl.isNullOrEmpty()) {
            Glide.with(holder.itemView.context)
                .load(logoUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .transform(FitCenter())
                .placeholder(R.drawable.ic_oztv_foreground)
                .into(holder.icon)
        } else {
            // The default drawable is also loaded through Glide, so it replaces any logo request
            // still pending on a recycled holder.
            Glide.with(holder.itemView.context)
                .load(R.drawable.ic_oztv_foreground)
                .transform(FitCenter())
                .into(holder.icon)
        }
        setAnimation(holder.itemView, position)

        holder.itemView.setOnClickListener { onClick(channel) }
    }

    override fun getItemCount(): Int = channels.size
}
