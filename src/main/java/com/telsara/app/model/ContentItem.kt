package com.telsara.app.model

import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType

/**
 * Common item model for the UI, built from live channels and VOD search results.
 */
data class ContentItem(
    val id: String,
    val title: String,
    val kind: ContentKind,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val year: Int? = null,
    val rating: String? = null,
    /** Watch progress; values from 1 to 99 mark the item as in progress. */
    val progress: Int? = null,
    val subtitle: String? = null,
    val description: String? = null,
    val trailerUrl: String? = null,
    val badges: List<ContentBadge> = emptyList(),
    val playback: PlaybackRef,
) {
    /**
     * EVENT counts as live too, so anything keyed on this treats events the same as channels.
     */
    val isLive: Boolean get() = kind == ContentKind.LIVE || kind == ContentKind.EVENT

    companion object {
        /** Builds an item from a live channel. */
        fun fromLive(channel: NetflyChannel): ContentItem = ContentItem(
            id = channel.id.toString(),
            title = channel.name,
            kind = ContentKind.LIVE,
            posterUrl = channel.logo,
            badges = listOf(ContentBadge.LIVE_NOW),
            playback = PlaybackRef.LiveChannel(channel.id)
        )

        /** Builds an item from a search result. */
        fun fromVod(sr: SearchResponse): ContentItem {
            val badges = buildList {
                // A null quality adds no badge; the match is a case-insensitive substring, so "4k"
                // also counts.
                if (sr.quality?.contains("4K", ignoreCase = true) == true) add(ContentBadge.UHD_4K)
                // Null progress counts as 0, and only values 1 to 99 earn CONTINUE, so 0 and 100
                // get no badge.
                if ((sr.progress ?: 0) in 1..99) add(ContentBadge.CONTINUE)
            }
            // The id is the result URL, so two results with the same URL share an id.
            // toSearchResponse takes its URL from playback.legacyUrl, not from id.
            return ContentItem(
                id = sr.url,
                title = sr.title,
                kind = ContentKind.fromTvType(sr.type),
                posterUrl = sr.posterUrl,
                year = sr.year,
                rating = sr.rating,
                progress = sr.progress,
                subtitle = sr.subtitle,
                description = sr.description,
                trailerUrl = sr.trailerUrl,
                badges = badges,
                // Live results play as a live stream, everything else as VOD.
                playback = if (sr.type == TvType.Live) PlaybackRef.Live(sr.url) else PlaybackRef.Vod(sr.url)
            )
        }
    }

    /** Converts back into the SearchResponse shape. */
    fun toSearchResponse(): SearchResponse = SearchResponse(
        title = title,
        url = playback.legacyUrl,
        type = kind.toTvType(),
        posterUrl = posterUrl,
        year = year,
        rating = rating,
        progress = progress,
        subtitle = subtitle,
        description = description,
        trailerUrl = trailerUrl
    )
}
