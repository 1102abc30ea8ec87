package com.telsara.app.ui

import app.db.tasks.CacheStringTask
import com.telsara.app.providers.SearchResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The history card's secondary action (HistoryItemClickHandler), launched on IO. Kind 0, the one
 * built, takes every watch_history row of the item's contentId out of the history (CacheStringTask
 * case 4), then on Main tells and reloads the grid (HistoryRemoveCoroutine 0); a failed delete
 * shows the error view (HistoryRemoveCoroutine 1).
 */
class HistoryRefreshJob(
    private val fragment: HistoryFragment,
    private val response: SearchResponse,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO, CacheStringTask(fragment.repository, response.url, null, 4))
            withContext(Dispatchers.Main, HistoryRemoveCoroutine(0, fragment))
        } catch (e: Exception) {
            withContext(Dispatchers.Main, HistoryRemoveCoroutine(1, fragment))
        }
    }
}
