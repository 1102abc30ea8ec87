package com.telsara.app.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Loads the next page of search results when the grid nears its end. A page is asked for only
 * while no page is loading and the last page said more may follow (needsReload); a query of 3 or
 * more characters pages the search, otherwise the VOD source pages its filtered list.
 */
class SearchScrollListener(private val fragment: SearchFragment) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0) return
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
        if (fragment.loadingMore || !fragment.needsReload || pastVisibleItems < 0) return
        if (visibleItemCount + pastVisibleItems < totalItemCount - 3) return
        fragment.page++
        if (fragment.query.length >= 3) {
            fragment.search(fragment.page, fragment.query)
        } else if (fragment.filterId == 1) {
            fragment.fetchPage(fragment.requestCounter, fragment.filter.getTypeValue())
        }
    }
}
