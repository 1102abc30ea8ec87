package com.telsara.app.ui

import com.telsara.app.providers.ProviderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.vod.VodFilterState

/**
 * Coroutine body that asks the provider for filtered content,
 * then hands the results or the failure to the main thread.
 */
class SearchSuspendLambda(
    private val params: VodFilterState,
    private val query: String,
    private val page: Int,
    private val fragment: SearchFragment,
    private val startTime: Long,
    private val index: Int,
) {
    suspend fun run() {
        try {
            // Type 7 is served by the shorts provider
            val useShorts = params.getTypeId() == 7
            val provider = if (useShorts) ProviderFactory.getShortsProvider() else ProviderFactory.getProvider()
            val results = provider.filterContent(
                query, page, fragment.pageSize,
                params.genre, params.country, params.year, params.sort,
                params.classify, params.getTypeId(),
            )
            // The fragment is only touched on the main thread, and startTime, index and page
            // travel with the results.
            withContext(Dispatchers.Main) {
                applySearchResults(fragment, startTime, index, page, results)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // A failure retries only while index still equals the fragment's filterId,
                // so failures of superseded searches are dropped.
                if (index == fragment.filterId) SearchRetrySuspendLambda(fragment, startTime, index, page, null).invokeSuspend(Result.success(Unit))
            }
        }
    }
}
