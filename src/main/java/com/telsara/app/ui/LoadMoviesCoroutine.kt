package com.telsara.app.ui

import android.view.View
import com.telsara.app.providers.MainPageRequest
import com.telsara.app.ui.movies.MoviesFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the page of one MoviesFragment tab that fragment.page names, on the dispatcher it is
 * launched on, then hands the result to the main thread: ActionSuspendLambda kind 4 shows the
 * titles (an empty page through the error state, a short page marks the last one), kind 5 shows a
 * failure in errorStateView.
 *
 * The tab channel ids are numeric, so the titles come from the provider's main-page call for that
 * channel, as the browse screens load numeric channels; type is the tab's content type, which that
 * channel id already selects.
 */
class LoadMoviesCoroutine(
    private val fragment: MoviesFragment,
    private val channelId: String,
    private val type: Int,
    private val errorStateView: View?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val items = fragment.provider.getMainPage(fragment.page, MainPageRequest(channelId, "")).items
            withContext(Dispatchers.Main) {
                // The load is over, so the scroll listener may ask for the next page again.
                fragment.loading = false
                ActionSuspendLambda(fragment, items, errorStateView, null, 4).invoke(this)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                fragment.loading = false
                ActionSuspendLambda(fragment, e, errorStateView, null, 5).invoke(this)
            }
        }
    }
}
