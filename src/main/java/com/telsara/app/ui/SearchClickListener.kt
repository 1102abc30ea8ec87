/*
 * Handles two search-screen buttons by mode: mode 0 opens the VOD filter sheet seeded with the
 * current filter, and any other mode acts as a clear button whose effect depends on whether a
 * filter is active.
 */
package com.telsara.app.ui

import android.view.View
import com.telsara.app.ui.movies.VodFilterBottomSheet
import app.vod.VodFilterState

class SearchClickListener(private val fragment: SearchFragment, private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                VodFilterBottomSheet.newInstance(fragment.filter)
                    .show(fragment.childFragmentManager, "SearchVodFilterBottomSheet")
            }
            else -> {
                // With an active filter, filter and query are both reset and onFiltersApplied gets
                // the fresh VodFilterState; the SearchFocusRunnable is posted to the view's queue,
                // so it runs after this click returns.
                if (SearchFragment.hasActiveFilter(fragment.filter)) {
                    fragment.filter = VodFilterState()
                    fragment.query = ""
                    fragment.searchView.setQuery("", false)
                    fragment.onFiltersApplied(fragment.filter)
                    fragment.searchView.setQuery("", false)
                    fragment.searchView.requestFocus()
                    fragment.searchView.post(SearchFocusRunnable(fragment.searchView, fragment))
                } else {
                    // Without filters only the text is cleared; query and the results are
                    // left as they are.
                    fragment.searchView.setQuery("", false)
                }
            }
        }
    }
}
