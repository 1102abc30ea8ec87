/*
 * Caches an episode row's views once per holder: the root as a card, the label and number texts,
 * and the now-playing icon.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.telsara.app.R

class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The inflated root must be a MaterialCardView, or construction throws ClassCastException.
     */
    val card: MaterialCardView = itemView as MaterialCardView
    val label: TextView = itemView.findViewById(R.id.tv_ep_label)
    val number: TextView = itemView.findViewById(R.id.tv_ep_number)
    val nowPlayingIcon: ImageView = itemView.findViewById(R.id.img_now_playing)
}
