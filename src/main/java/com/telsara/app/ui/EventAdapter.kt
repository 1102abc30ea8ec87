/*
 * Feeds a RecyclerView with a mixed list of league headers and match rows, picking the row layout
 * from each element's Event subtype. onCreateViewHolder inflates one of two layouts by view type,
 * onBindViewHolder fills the matching holder, and onViewRecycled stops the per-row countdown timer
 * that binding may start for live matches. The three nullable click handlers are shared by every
 * match row: the first fires on a row click and the other two on its two buttons, whose container
 * is shown only when at least one of those two is set.
 */
package com.telsara.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.channels.NetworkHelper
import com.telsara.app.R
import com.telsara.app.model.Event

/**
 * The list is indexed directly by adapter position, so headers and match rows share one index
 * space.
 */
class EventAdapter(
    private val events: List<Event>,
    private val primaryClickHandler: ((Event.EventItem) -> Unit)?,
    private val secondaryClickHandler: ((Event.EventItem) -> Unit)?,
    private val tertiaryClickHandler: ((Event.EventItem) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_EVENT = 1
    }

    override fun getItemViewType(position: Int): Int {
        // This when has no else, so it compiles only while these two subtypes cover Event; a new
        // subtype needs a branch here and in onBindViewHolder.
        return when (events[position]) {
            is Event.LeagueHeader -> VIEW_TYPE_HEADER
            is Event.EventItem -> VIEW_TYPE_EVENT
        }
    }

    override fun getItemCount(): Int = events.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_HEADER) {
            val v1 = LayoutInflater.from(parent.context).inflate(R.layout.item_league_header, parent, false)
            // Headers are made non-focusable so D-pad focus moves past them onto match rows.
            v1.isFocusable = false
            LeagueViewHolder(v1)
        } else {
            val v1 = LayoutInflater.from(parent.context).inflate(R.layout.item_event, parent, false)
            MatchViewHolder(v1)
        }
    }

    /**
     * Cancelling and clearing the timer keeps a countdown from a previous binding from updating a
     * view that is reused for another row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is MatchViewHolder) {
            holder.countDownTimer?.cancel()
            holder.countDownTimer = null
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = events[position]
        when (item) {
            is Event.LeagueHeader -> {
                // These casts rely on getItemViewType mapping each subtype to the layout created
                // for it.
                val v1 = holder as LeagueViewHolder
                v1.leagueName.text = item.league
            }
            is Event.EventItem -> {
                val v1 = holder as MatchViewHolder
                v1.leagueName.text = item.league
                v1.team1Name.text = item.team1?.name ?: "-"
                v1.team2Name.text = item.team2?.name ?: "-"

                // Backticks are stripped and whitespace trimmed from logo strings; a missing team
                // or logo stays null and the same placeholder drawable is passed for both fallback
                // arguments.
                val logo1 = item.team1?.logo?.let { it.replace("`", "").trim() }
                val logo2 = item.team2?.logo?.let { it.replace("`", "").trim() }

                NetworkHelper.loadIconImage(v1.team1Logo, logo1, R.drawable.ic_dashboard_black_24dp, R.drawable.ic_dashboard_black_24dp)
                NetworkHelper.loadIconImage(v1.team2Logo, logo2, R.drawable.ic_dashboard_black_24dp, R.drawable.ic_dashboard_black_24dp)

                v1.scoreText.text = item.status

                // Rows take one of three forms: live, upcoming (no time, status or live dot), or
                // any other state, which shows finalTime.
                if (item.isLive) {
                    v1.timeText.visibility = View.VISIBLE
                    v1.timeText.text = item.liveMinute ?: item.matchTime
                    v1.statusText.visibility = View.VISIBLE
                    v1.liveDotImage.visibility = View.VISIBLE
                    
                    val timeValStr = item.liveMinute ?: item.matchTime
                    // The leading number is taken from the time, e.g. "45'" gives 45 and "12:30"
                    // gives 12; unparsable or missing text gives 0.
                    val timeVal = timeValStr?.let { it.replace("'", "").split(":").firstOrNull()?.toIntOrNull() } ?: 0
                    
                    // Any old timer is cancelled before a new one may start, and a timer is
                    // created only when no live minute is given, so it counts from matchTime's
                    // leading number.
                    v1.countDownTimer?.cancel()
                    if (item.liveMinute == null) {
                        val timer = SessionCountdownTimer(timeVal, v1)
                        v1.countDownTimer = timer
                        timer.start()
                    }
                } else if (item.isUpcoming) {
                    v1.countDownTimer?.cancel()
                    v1.timeText.visibility = View.GONE
                    v1.statusText.visibility = View.GONE
                    v1.liveDotImage.visibility = View.GONE
                    v1.scoreText.text = item.status
                } else {
                    v1.countDownTimer?.cancel()
                    v1.timeText.visibility = View.VISIBLE
                    v1.timeText.text = item.finalTime
                    v1.statusText.visibility = View.GONE
                    v1.liveDotImage.visibility = View.GONE
                    v1.scoreText.text = item.status
                }

                // The commentary strip appears only when both channel and commentary are present.
                if (item.channelName != null && item.commentary != null) {
                    v1.commentatorName.text = item.commentary
                    v1.channelName.text = item.channelName
                    v1.bottomInfoStrip.visibility = View.VISIBLE
                } else {
                    v1.bottomInfoStrip.visibility = View.GONE
                }

                val hasCtas = (secondaryClickHandler != null || tertiaryClickHandler != null)
                v1.ctasLayout.visibility = if (hasCtas) View.VISIBLE else View.GONE

                // Listeners are set again on every bind so each captures the item now shown, not
                // one from an earlier use of the recycled view.
                v1.watchButton.setOnClickListener { secondaryClickHandler?.invoke(item) }
                v1.channelsButton.setOnClickListener { tertiaryClickHandler?.invoke(item) }

                // Rows take D-pad focus but not touch-mode focus, so a tap goes straight to the
                // click listener.
                v1.itemView.isFocusable = true
                v1.itemView.isFocusableInTouchMode = false
                v1.itemView.onFocusChangeListener = FocusListener2(0)

                v1.itemView.setOnClickListener { primaryClickHandler?.invoke(item) }
            }
        }
    }
}
