package com.telsara.app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.ui.movies.MoviesFragment
import com.telsara.app.ui.movies.VodCategoryFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A type of 0 drives a VodBrowseFragment and 1 a MoviesFragment. Any other value drives a
 * VodCategoryFragment, and each reads and sets that fragment's loading, lastPage (reachedEnd on
 * VodBrowseFragment) and page.
 */
class PaginationScrollListener(
    private val layoutManager: GridLayoutManager,
    private val fragment: Fragment,
    private val type: Int
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when (type) {
            0 -> {
                val fragmentInstance = fragment as VodBrowseFragment
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                // Loading starts when the visible range reaches within 3 of the end. For example,
                // 10 visible from position 40 of 53 items gives 50 >= 50. A first position of -1
                // means nothing is shown and blocks loading, and so does a grid without titles (its
                // first page not loaded yet). loading is set on the main thread before the launch,
                // so later scroll events skip until it is cleared.
                if (!fragmentInstance.loading && !fragmentInstance.reachedEnd && visibleItemCount + pastVisibleItems >= totalItemCount - 3 && pastVisibleItems >= 0 && fragmentInstance.moviesAdapter.itemCount > 0) {
                    if (!fragmentInstance.loading && !fragmentInstance.reachedEnd) {
                        fragmentInstance.loading = true
                        fragmentInstance.page++
                        fragmentInstance.lifecycleScope.launch(Dispatchers.IO) { fragmentInstance.loadNextPage() }
                    }
                }
            }
            1 -> {
                val fragmentInstance = fragment as MoviesFragment
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                if (!fragmentInstance.loading && !fragmentInstance.lastPage && visibleItemCount + pastVisibleItems >= totalItemCount - 3 && pastVisibleItems >= 0) {
                    val tabs = fragmentInstance.tabs
                    // Checking selectedTab against tabs.size keeps the index in range. cat is read
                    // before the launch, so the load uses the tab selected at this scroll.
                    if (!fragmentInstance.loading && !fragmentInstance.lastPage && fragmentInstance.selectedTab < tabs.size) {
                        fragmentInstance.loading = true
                        fragmentInstance.page++
                        val cat = tabs[fragmentInstance.selectedTab]
                        fragmentInstance.lifecycleScope.launch(Dispatchers.IO) { fragmentInstance.loadMovies(cat) }
                    }
                }
            }
            else -> {
                val fragmentInstance = fragment as VodCategoryFragment
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                // This type starts loading earlier, 6 items from the end.
                if (!fragmentInstance.loading && !fragmentInstance.lastPage && visibleItemCount + pastVisibleItems >= totalItemCount - 6 && pastVisibleItems >= 0) {
                    if (!fragmentInstance.loading && !fragmentInstance.lastPage) {
                        fragmentInstance.loading = true
                        fragmentInstance.page++
                        fragmentInstance.lifecycleScope.launch(Dispatchers.IO) { fragmentInstance.loadNextPage() }
                    }
                }
            }
        }
    }
}
