package app.vod

import android.view.View
import app.channels.ErrorState
import app.channels.NetworkHelper
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.EventFetchBlock
import com.telsara.app.ui.movies.VodCategoryFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine block that fetches "popular" content for the fragment's current filter and page.
 * On the first page a banner ad entry is appended after the data.
 */
class PopularContentLoader(
    private val fragment: VodCategoryFragment,
    private val mode: Int,       // 0 = first page, else next page
) : suspend (CoroutineScope) -> Unit {

    /**
     * Failures from the fetch or the UI update are handled on the main thread, by mode: the first
     * page shows the error text, a later page gives its page number back (EventFetchBlock kind 4).
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val data = fragment.provider.filterContent(
                fragment.channelId,
                fragment.page,
                fragment.pageSize,
                null,
                null,
                null,
                "popular",
                null,
            )

            withContext(Dispatchers.Main) {
                if (mode == 0) {
                    // The fragment may have been detached while fetching, so all view work is
                    // skipped then.
                    if (!fragment.isAdded) return@withContext
                    fragment.skeletonLayout.hide()
                    fragment.rvContent.visibility = View.VISIBLE
                    fragment.loading = false
                    // An empty first page ends paging and shows the error text instead of items.
                    if (data.isEmpty()) {
                        fragment.lastPage = true
                        fragment.tvError.visibility = View.VISIBLE
                        fragment.tvError.text = "No content available."
                    } else {
                        // This placeholder entry is added only after a non-empty first page, never
                        // on later pages.
                        val bannerItem = SearchResponse("__ADSTERA_BANNER__", "", TvType.Movie)
                        fragment.moviesAdapter.replaceItems(data + listOf(bannerItem))
                    }
                } else {
                    if (!fragment.isAdded) return@withContext
                    fragment.loading = false
                    // An empty later page only marks the last page; existing items stay.
                    if (data.isEmpty()) fragment.lastPage = true
                    else fragment.moviesAdapter.appendItems(data)
                }
            }
        } catch (e: Exception) {
            if (mode == 0) withContext(Dispatchers.Main) {
                // A failed first page: as with an empty one, the skeleton goes and the error text
                // shows, here saying whether the connection or the server failed.
                if (!fragment.isAdded) return@withContext
                fragment.skeletonLayout.hide()
                fragment.loading = false
                val state = NetworkHelper.classifyError(fragment.requireContext(), e)
                fragment.tvError.visibility = View.VISIBLE
                fragment.tvError.text = fragment.getString(
                    if (state == ErrorState.CONNECTION_FAILED) R.string.error_connection_failed_message
                    else R.string.error_api_failed_message
                )
            }
            else withContext(Dispatchers.Main) { EventFetchBlock(4, fragment).execute() }
        }
    }
}
