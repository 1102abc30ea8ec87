package com.telsara.app.ui

import android.view.View
import com.telsara.app.ui.movies.VodFilterBottomSheet
import app.vod.ui.VodFilters

class SearchClickListener(private val fragment: SearchFragment, private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Mode 0 opens the filter sheet; any other mode acts as a clear button.
        when (mode) {
            0 -> {
                VodFilterBottomSheet.newInstance(fragment.vodFilters)
                    .show(fragment.childFragmentManager, "SearchVodFilterBottomSheet")
            }
            else -> {
                // With filters set, it resets the filters and the query, reloads, refocuses, and
                // posts the focus runnable for after layout.
                if (SearchFragment.hasFilters(fragment.vodFilters)) {
                    fragment.vodFilters = VodFilters()
                    fragment.searchQuery = ""
                    fragment.searchView.setQuery("", false)
                    fragment.refreshResults()
                    // The query is cleared again after the reload.
                    fragment.searchView.setQuery("", false)
                    fragment.searchView.requestFocus()
                    fragment.searchView.post(SearchFocusRunnable(fragment.searchView, fragment))
                } else {
                    // Without filters only the text is cleared; searchQuery and the results are
                    // left as they are.
                    fragment.searchView.setQuery("", false)
                }
            }
        }
    }
}
