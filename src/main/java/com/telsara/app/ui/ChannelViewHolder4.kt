/*
 * Holds the views of one channel row, finding the name text, icon image and now-playing Lottie
 * animation once, when the holder is created, so binding code can reuse them.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.telsara.app.R

class ChannelViewHolder4(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val name: TextView = itemView.findViewById(R.id.tv_channel_name)
    val icon: ImageView = itemView.findViewById(R.id.img_channel_icon)
    val animation: LottieAnimationView = itemView.findViewById(R.id.anim_now_playing)
}
