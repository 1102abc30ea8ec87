/*
 * Applies one page of search results to the fragment only while the fragment is added and the
 * request id, filter generation and query all still match its current ones, so stale responses
 * change nothing. A replace value of 1 swaps the whole list, deduplicated by URL, or shows the
 * empty state when there are no results; any other value appends only results whose URL is not yet
 * cached. needsReload tells the fragment whether another page may be requested.
 */
package com.telsara.app.ui

import android.view.View
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse
import kotlinx.coroutines.CoroutineScope

class SearchUpdateContinuation(
    private val fragment: SearchFragment,
    private val requestId: Long,
    private val generation: Int,
    private val query: String,
    private val results: List<SearchResponse>,
    private val replace: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (fragment.isAdded) {
            if (requestId == fragment.requestCounter && 
                generation == fragment.filterId && 
                query == fragment.query) {
                
                fragment.skeletonLayout.hide()
                fragment.recyclerView.visibility = View.VISIBLE
                fragment.loadingMore = false
                
                // Enable loading only if we got the full page size
                fragment.needsReload = results.size >= 10
                
                if (replace == 1) {
                    if (results.isEmpty()) {
                        fragment.recyclerView.visibility = View.GONE
                        fragment.showEmptyState(R.string.empty_search_title, R.string.empty_search_subtitle, true)
                    } else {
                        fragment.cache.clear()
                        val seenUrls = hashSetOf<String>()
                        val unique = results.filter { seenUrls.add(it.url) }
                        fragment.cache.addAll(unique)
                        fragment.adapter.replaceItems(fragment.cache.toList())
                    }
                } else {
                    if (results.isEmpty()) {
                        fragment.needsReload = false
                    } else {
                        val existingUrls = fragment.cache.mapTo(hashSetOf<String>()) { it.url }
                        // add returns false for URLs already cached or repeated within this batch,
                        // so both are dropped; if every result is a duplicate, needsReload is
                        // cleared below even when the page was full.
                        val newItems = results.filter { existingUrls.add(it.url) }
                        
                        fragment.cache.addAll(newItems)
                        fragment.adapter.replaceItems(fragment.cache.toList())
                        
                        if (newItems.isEmpty()) {
                            fragment.needsReload = false
                        }
                    }
                }
            } else if (requestId == fragment.requestCounter) {
                // When only the request id still matches, the skeleton is hidden but no results
                // are applied.
                fragment.skeletonLayout.hide()
            }
        }
    }
}
