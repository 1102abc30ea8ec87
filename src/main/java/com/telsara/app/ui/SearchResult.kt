package com.telsara.app.ui

import com.telsara.app.model.Channel
import com.telsara.app.providers.SearchResponse

/**
 * What a live-channel search hands back (SearchChannelsCallback): the matching channels, how many
 * the server listed, the cards to show for them, and the source they came from ("live").
 */
data class SearchResult(
    val channels: List<Channel>,
    val channelsCount: Int,
    val previewItems: List<SearchResponse>,
    val source: String
)
