/*
 * Completes a suspended channel search by turning a raw NetflyChannel list into a SearchResult.
 * Each channel becomes a Channel with a cleaned logo and its first playable URL. Each Channel then
 * becomes a Live SearchResponse preview. The continuation is resumed on the main dispatcher inside
 * the fragment's lifecycleScope.
 */
package com.telsara.app.ui

import androidx.lifecycle.lifecycleScope
import com.telsara.app.model.Channel
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SearchChannelsCallback(
    val fragment: SearchFragment,
    val continuation: CancellableContinuation<SearchResult>
) : (List<NetflyChannel>?, String?) -> Unit {

    override fun invoke(channels: List<NetflyChannel>?, _lang: String?) {
        // A null list gives empty results instead of failing, and a missing name falls back to
        // Unknown.
        val mapped = channels?.map { channel ->
            val logo = channel.logo?.let { SearchFragment.cleanUrl(it) }
            channel.turboUrl
            val playUrl = SearchFragment.firstPlayableUrl(channel.playUrlList)
            Channel(
                id = channel.id,
                name = channel.name ?: "Unknown",
                logo = logo,
                group = channel.categoryProperty,
                streamUrl = playUrl
            )
        }.orEmpty()

        val previewItems = mapped
            .map { channel ->
                SearchResponse(
                    channel.name,
                    channel.id.toString(),
                    TvType.Live,
                    channel.logo
                )
            }

        fragment.lifecycleScope.launch(Dispatchers.Main) {
            continuation.resume(
                SearchResult(
                    channels = mapped,
                    channelsCount = channels?.size ?: 0,
                    previewItems = previewItems,
                    source = "live"
                )
            )
        }
    }
}
