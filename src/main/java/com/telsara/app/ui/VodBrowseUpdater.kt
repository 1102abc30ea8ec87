package com.telsara.app.ui

import android.view.View
import com.telsara.app.providers.SearchResponse
import kotlinx.coroutines.CoroutineScope
import utils.PageStateCache

/**
 * Main-thread half of HomeContentLoader: hands one loaded page of the browse grid to the screen.
 * Modes 1 (first load) and 2 (reload) replace the grid and fill an empty hero from the page's first
 * titles; mode 3 (the next page) appends. An empty page ends paging (a provider's page may hold
 * fewer than pageSize, as TMDB's 20 do). The grid, hero and paging state are kept in
 * PageStateCache, which loadData restores from.
 */
class VodBrowseUpdater(
    private val fragment: VodBrowseFragment,
    private val items: List<SearchResponse>,
    private val mode: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (!fragment.isAdded) return
        fragment.skeletonLayout.hide()
        fragment.rvContent.visibility = View.VISIBLE
        fragment.loading = false
        fragment.reachedEnd = items.isEmpty()
        val shown = if (mode == 3) fragment.moviesAdapter.currentList + items else items
        fragment.moviesAdapter.submitList(fragment.filterExcluded(shown))
        if (mode != 3 && fragment.heroAdapter.itemCount == 0) {
            fragment.heroAdapter.setItems(items.take(HERO_SIZE))
        }
        if (mode != 3 && items.isEmpty()) {
            fragment.tvError.visibility = View.VISIBLE
            fragment.tvError.text = "No content available."
        }
        val channel = fragment.channelId
        PageStateCache.movies[channel] = shown
        PageStateCache.heroItems[channel] = PageStateCache.heroItems[channel] ?: items.take(HERO_SIZE)
        PageStateCache.pages[channel] = fragment.page
        PageStateCache.endReached[channel] = fragment.reachedEnd
        PageStateCache.savedAt = System.currentTimeMillis()
    }

    companion object {
        const val HERO_SIZE = 5
    }
}
