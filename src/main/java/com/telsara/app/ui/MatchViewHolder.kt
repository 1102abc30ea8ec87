package com.telsara.app.ui

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

/**
 * A match row of the events list (item_event). countDownTimer is the running minute counter of a
 * live match, cancelled by EventAdapter when the row is recycled or rebound.
 */
class MatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val leagueName: TextView = itemView.findViewById(R.id.tv_league_name)
    val team1Name: TextView = itemView.findViewById(R.id.tv_team1_name)
    val team2Name: TextView = itemView.findViewById(R.id.tv_team2_name)
    val team1Logo: ImageView = itemView.findViewById(R.id.img_team1)
    val team2Logo: ImageView = itemView.findViewById(R.id.img_team2)
    val scoreText: TextView = itemView.findViewById(R.id.tv_score)
    @JvmField val timeText: TextView = itemView.findViewById(R.id.tv_time)
    val statusText: TextView = itemView.findViewById(R.id.tv_status)
    val liveDotImage: ImageView = itemView.findViewById(R.id.img_live_dot)
    val commentatorName: TextView = itemView.findViewById(R.id.tv_commentator)
    val channelName: TextView = itemView.findViewById(R.id.tv_channel)
    val bottomInfoStrip: View = itemView.findViewById(R.id.bottom_info_strip)
    val ctasLayout: View = itemView.findViewById(R.id.layout_ctas)
    val watchButton: Button = itemView.findViewById(R.id.btn_watch)
    val channelsButton: Button = itemView.findViewById(R.id.btn_channels)
    var countDownTimer: CountDownTimer? = null
}
