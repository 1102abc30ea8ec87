/*
 * Acts as a callback taking a channel list and an error message and applies a search result to
 * SearchFragment. A result is dropped if the fragment is detached, a newer request has started, or
 * filterId is non-zero. A non-empty result replaces the fragment's pool, cachedItems, cacheMap and
 * adapter contents. A null or empty list hides the list and shows an empty state; its wording
 * depends on whether an error message arrived.
 */
package com.telsara.app.ui

import android.view.View
import com.telsara.app.R
import com.telsara.app.model.Channel
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType

/**
 * SearchResultsHandler handles incoming search result fetches.
 */
class SearchResultsHandler(
    val fragment: SearchFragment,
    val requestId: Long
) : (List<NetflyChannel>?, String?) -> Unit {

    override fun invoke(channels: List<NetflyChannel>?, errorMessage: String?) {
        // Only the reply to the latest request is applied. For example, if request 4 answers after
        // request 5 has started, requestCounter no longer equals 4 and the reply is ignored.
        if (!fragment.isAdded || requestId != fragment.requestCounter || fragment.filterId != 0) return
        fragment.skeletonLayout.hide()
        fragment.recyclerView.visibility = View.VISIBLE

        if (!channels.isNullOrEmpty()) {
            fragment.pool.clear()
            fragment.pool.addAll(channels)
            
            val channelsList = channels.map {
                val logoUrl = it.logo?.let { logo -> SearchFragment.cleanUrl(logo) }
                it.turboUrl
                // Each channel keeps only the first playable URL from its playUrlList.
                val url = SearchFragment.firstPlayableUrl(it.playUrlList)
                Channel(it.id, it.name, logoUrl, it.categoryProperty, url)
            }
            
            fragment.cachedItems.clear()
            fragment.cachedItems.addAll(channelsList)
            // Keys are the channel id as text. Duplicate ids overwrite each other here, so the
            // last one wins, but every copy stays in cachedItems.
            channelsList.forEach { fragment.cacheMap[it.id.toString()] = it }

            val searchResponses = channelsList.map { channel ->
                SearchResponse(
                    channel.name,
                    channel.id.toString(),
                    TvType.Live,
                    channel.logo
                )
            }
            fragment.adapter.replaceItems(searchResponses)
        } else {
            fragment.recyclerView.visibility = View.GONE
            // A blank message such as "  " counts as no error, so the plain "no results" texts are
            // shown.
            val isFailed = !errorMessage.isNullOrBlank()
            val titleRes = if (isFailed) R.string.empty_search_failed_title else R.string.empty_search_title
            val subtitleRes = if (isFailed) R.string.empty_search_failed_subtitle else R.string.empty_search_subtitle
            fragment.showEmptyState(
                titleRes,
                subtitleRes,
                !isFailed
            )
        }
    }
}
