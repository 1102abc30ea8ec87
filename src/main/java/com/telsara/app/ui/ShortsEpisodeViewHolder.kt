package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.telsara.app.R

/**
 * One cell of the shorts episode grid (item_short_episode): the card, the episode number, its
 * label and the now-playing mark.
 */
class ShortsEpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val card: MaterialCardView = view as MaterialCardView
    val tvNumber: TextView = view.findViewById(R.id.tv_ep_number)
    val tvTitle: TextView = view.findViewById(R.id.tv_ep_label)
    val ivCheck: ImageView = view.findViewById(R.id.img_now_playing)
}
