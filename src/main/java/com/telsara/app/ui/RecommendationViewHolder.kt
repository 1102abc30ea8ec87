/*
 * Looks up the five views of a recommendation row once, when the holder is built, so binding code
 * can set the logo, texts and action icon without repeated findViewById calls.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

class RecommendationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val logo: ImageView = itemView.findViewById(R.id.ch_logo)
    val title: TextView = itemView.findViewById(R.id.ch_name)
    val meta: TextView = itemView.findViewById(R.id.ch_meta)
    val badge: TextView = itemView.findViewById(R.id.ch_badge)
    val action: ImageView = itemView.findViewById(R.id.ch_action)
}
