package com.telsara.app.ui

import com.telsara.app.ui.movies.VodCategoryFragment
import kotlinx.coroutines.flow.FlowCollector

// kind 0 and 2 refresh a movie grid on list updates. Kind 1, which applies a new window layout
// with a transition inside the sliding pane layout (package-private library code), stands in
// MoviesUpdateCollectorLibraryParts, out of the build.
class MoviesUpdateCollector(val kind: Int, val target: Any) : FlowCollector<Any?> {
    /**
     * kind fixes the expected types of target and value. A mismatched pairing throws
     * ClassCastException.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val fragment = target as VodBrowseFragment
                @Suppress("UNCHECKED_CAST")
                fragment.excludedUrls = (value as List<String>).toSet()
                val adapter = fragment.moviesAdapter
                // A null or empty adapter is skipped. There is no list to re-mark yet.
                if (adapter != null && adapter.itemCount > 0) {
                    val list = adapter.currentList
                    adapter.submitList(fragment.filterExcluded(list))
                }
            }
            else -> {
                val fragment = target as VodCategoryFragment
                (value as List<*>).toSet()
                // Only redraws when the grid already has rows.
                if (fragment.moviesAdapter.itemCount > 0) {
                    fragment.moviesAdapter.notifyDataSetChanged()
                }
            }
        }
    }
}
