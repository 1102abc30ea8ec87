package com.telsara.app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.model.Event

/**
 * A tap on a league row of [LeagueAdapter] (kind 0): the row becomes the selected one, the old and
 * new rows are redrawn, and the adapter's listener gets the league name (EventsFragment filters by
 * it, or clears the filter for the "All" row).
 */
class LeagueClickListener(
    private val adapter: LeagueAdapter,
    private val holder: LeagueFilterViewHolder,
    private val item: Event.LeagueHeader,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // A row that is no longer bound (position NO_POSITION) is ignored.
        val position = holder.bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        val old = adapter.selectedIndex
        adapter.selectedIndex = position
        if (old >= 0) adapter.notifyItemChanged(old)
        adapter.notifyItemChanged(position)
        adapter.listener.invoke(item.league)
    }
}
