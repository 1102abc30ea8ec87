/*
 * Applies the outcome of an asynchronous search to a SearchFragment, for both success and failure.
 * Each call carries the requestId, filter generation and page (or query) it started with. It drops
 * or limits its effect when the fragment has moved on since then, so a late response cannot
 * overwrite newer results. Results live in fragment.cache, are deduplicated by url and are pushed
 * to the adapter as a fresh list. needsReload and loadingMore tell the fragment whether to ask for
 * another page.
 */
package com.telsara.app.ui

import android.view.View
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse

internal suspend fun applySearchResults(
    fragment: SearchFragment,
    requestId: Long,
    generation: Int,
    loadMode: Int,  // page number: 1 replaces the results, later pages append
    pageResults: List<SearchResponse>
) {
    val items = fragment.cache
    // A response counts only if the fragment is attached and its requestId, generation and page
    // still match the fragment's current values; otherwise it is ignored entirely.
    if (!fragment.isAdded || requestId != fragment.requestCounter || generation != fragment.filterId || loadMode != fragment.page) return
    fragment.skeletonLayout.hide()
    fragment.recyclerView.visibility = View.VISIBLE
    if (loadMode == 1) {
        if (pageResults.isEmpty()) {
            fragment.recyclerView.visibility = View.GONE
            fragment.showEmptyState(
                R.string.empty_search_title,
                R.string.empty_search_subtitle,
                true
            )
        } else {
            items.clear()
            val seen = HashSet<String>()
            // seen.add returns false for a url already met, so only the first result for each url
            // within the page is kept.
            val deduplicated = pageResults.filter { seen.add(it.url) }
            items.addAll(deduplicated)
            fragment.adapter.replaceItems(items.toList())
        }
    } else if (pageResults.isNotEmpty()) {
        // Seeding the set with cached urls drops results already shown as well as repeats inside
        // this page. For example, a page of 10 with 3 already cached adds 7, and because the page
        // was full, needsReload stays true.
        val existingUrls = items.map { it.url }.toHashSet()
        val deduplicated = pageResults.filter { existingUrls.add(it.url) }
        items.addAll(deduplicated)
        fragment.adapter.replaceItems(items.toList())
        // A page that adds nothing new stops paging, even when the page itself was full.
        if (deduplicated.isEmpty()) {
            fragment.needsReload = false
        } else {
            fragment.needsReload = pageResults.size >= 10
        }
    } else {
        fragment.needsReload = false
    }
    if (loadMode == 1) {
        // After the first page, more pages are expected only when it was full (10 items)
        fragment.needsReload = pageResults.size >= 10
    }
    fragment.loadingMore = false
}

internal suspend fun applySearchFailure(
    fragment: SearchFragment,
    requestId: Long,
    generation: Int,
    loadMode: Int,
    query: String
) {
    if (!fragment.isAdded) return
    // Unlike the success path, this compares the query rather than the page. If only requestId
    // still matches, the skeleton is hidden but loadingMore and the visible list are left
    // untouched.
    if (requestId == fragment.requestCounter && generation == fragment.filterId && query == fragment.query) {
        fragment.skeletonLayout.hide()
        fragment.loadingMore = false
        if (loadMode == 1) {
            fragment.recyclerView.visibility = View.GONE
            fragment.showEmptyState(
                R.string.empty_search_failed_title,
                R.string.empty_search_failed_subtitle,
                false
            )
        }
    } else if (requestId == fragment.requestCounter) {
        fragment.skeletonLayout.hide()
    }
}
