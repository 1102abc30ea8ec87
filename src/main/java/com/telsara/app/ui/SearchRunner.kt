package com.telsara.app.ui

import com.telsara.app.providers.ProviderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.vod.VodFilterState

/**
 * One search request, run off the main thread by SearchFragment.search. Source 0 searches the live
 * channels (SearchResultsHandler shows them); any other source asks the VOD provider for the page
 * (the fragment's page size; the filter's type picks the shorts provider), and hands the page to SearchUpdateContinuation or the failure to
 * applySearchFailure on the main thread.
 */
internal suspend fun runSearch(
    filterId: Int,
    page: Int,
    fragment: SearchFragment,
    query: String,
    filter: VodFilterState,
    requestId: Long,
    requestQuery: String
) {
    if (filterId == 0) {
        withContext(Dispatchers.Main) {
            fragment.channelRepository.searchChannels(query, SearchResultsHandler(fragment, requestId))
        }
        return
    }
    try {
        val useShorts = filter.getTypeId() == 7
        val provider = if (useShorts) ProviderFactory.getShortsProvider() else ProviderFactory.getProvider()
        val results = provider.searchPaged(query, page, fragment.pageSize, 0)
        withContext(Dispatchers.Main) {
            SearchUpdateContinuation(fragment, requestId, filterId, requestQuery, results, page)
                .invoke(this as CoroutineScope)
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            applySearchFailure(fragment, requestId, filterId, page, requestQuery)
        }
    }
}
