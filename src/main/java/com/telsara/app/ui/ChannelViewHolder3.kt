/*
 * Holds a RecyclerView row view and looks up its channel name text and channel icon image once,
 * when the holder is created.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.telsara.app.R

class ChannelViewHolder3(view: View) : RecyclerView.ViewHolder(view) {
    val nameView: TextView = itemView.findViewById(R.id.tv_channel_name)
    val iconView: ImageView = itemView.findViewById(R.id.img_channel_icon)
}
