/*
 * Holds the name and logo views of a league filter card; the row's root view must itself be a
 * CardView, or construction throws a ClassCastException.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

class LeagueFilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val nameView: TextView = view.findViewById(R.id.tv_league_name_filter)
    val logoView: ImageView = view.findViewById(R.id.img_league_logo)
    val cardView: CardView = view as CardView
}
