/*
 * Turns SearchView input into searches: submitting three or more characters searches at once,
 * while typing waits 250 ms and uses requestCounter so only the latest text runs.
 */
package com.telsara.app.ui

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SearchQueryListener(val activity: SearchFragment) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String?): Boolean {
        // Shorter submissions are ignored but still consumed by returning true.
        if (!query.isNullOrEmpty() && query.length >= 3) {
            activity.query = query
            activity.searchJob?.cancel()
            activity.search(1, query)
            if (activity.isTv) {
                activity.hideKeyboard()
                activity.recyclerView.requestFocus()
            } else {
                activity.searchView.clearFocus()
            }
        }
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        if (newText == null) return true
        activity.query = newText
        activity.searchJob?.cancel()
        if (newText.isEmpty()) {
            activity.clearResults()
            activity.resetPaging()
            activity.loadHotChannels()
            return true
        }
        // Bumping requestCounter here makes any debounced search for older text return without
        // searching.
        if (newText.length < 3) {
            activity.requestCounter++
            activity.loadingMore = false
            activity.skeletonLayout.hide()
            return true
        }
        
        activity.requestCounter++
        val thisRequestId = activity.requestCounter
        activity.searchJob = activity.lifecycleScope.launch {
            kotlinx.coroutines.delay(250)
            // For example, typing "abc" then "abcd" within 250 ms raises the counter twice; the
            // first job sees a mismatch and stops.
            if (thisRequestId != activity.requestCounter) return@launch
            activity.search(1, newText)
        }
        return true
    }
}
