/*
 * Gives items of view type 0 the grid's full span count, so each fills a row; other items, and
 * every item while no adapter is set, take one span.
 */
package com.telsara.app.ui

import androidx.recyclerview.widget.GridLayoutManager

internal class EventsGridSpanLookup(
    private val fragment: EventsFragment,
    private val manager: GridLayoutManager
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(pos: Int): Int {
        val adapter = fragment.recyclerView.adapter
        return if (adapter != null && adapter.getItemViewType(pos) == 0) {
            manager.spanCount
        } else {
            1
        }
    }
}
