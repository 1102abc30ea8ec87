/*
 * Caches the name text, icon and now-playing Lottie animation views of one channel row, looked up
 * once at creation so binding code reuses them.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.telsara.app.R

class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val channelName: TextView = itemView.findViewById(R.id.tv_channel_name)
    val channelIcon: ImageView = itemView.findViewById(R.id.img_channel_icon)
    val nowPlayingAnimation: LottieAnimationView = itemView.findViewById(R.id.anim_now_playing)
}
