package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

/**
 * One row of ChannelRowAdapter (item_channel_row): the channel's name and its logo.
 */
class ChannelRowAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val nameView: TextView = view.findViewById(R.id.tv_channel_name)
    val iconView: ImageView = view.findViewById(R.id.img_channel_icon)
}
