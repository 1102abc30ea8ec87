/*
 * Caches the league name TextView of one RecyclerView row, looked up once per holder.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

class LeagueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val leagueName: TextView = itemView.findViewById(R.id.tv_league_name)
}
