/*
 * Caches the name and icon views of a channel row, which ContentAdapter inflates from item_channel
 * and binds in mode 0.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

class ChannelViewHolder2(view: View) : RecyclerView.ViewHolder(view) {
    val channelName: TextView = itemView.findViewById(R.id.tv_channel_name)
    val channelIcon: ImageView = itemView.findViewById(R.id.img_channel_icon)
}
