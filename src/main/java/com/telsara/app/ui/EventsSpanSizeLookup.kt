/*
 * Gives items of view type 0 in the EventsFragment grid the full span count so each fills a row,
 * gives every other item one span, and gives every position one span while no adapter is set.
 */
package com.telsara.app.ui

import androidx.recyclerview.widget.GridLayoutManager

class EventsSpanSizeLookup(
    private val fragment: EventsFragment,
    private val layoutManager: GridLayoutManager
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        val adapter = fragment.recyclerView.adapter
        return if (adapter != null && adapter.getItemViewType(position) == 0) {
            layoutManager.spanCount
        } else 1
    }
}
