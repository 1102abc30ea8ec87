/*
 * Defines the contract each stream source implements: extract looks up a title by TMDB id and
 * passes subtitles and playable links to the two callbacks as they are found.
 */
package com.telsara.app.providers.extractors

import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile

/**
 * Base interface for all stream extractors.
 */
interface BaseExtractor {
    val name: String
    val mainUrl: String
    
    /**
     * Whether this extractor only handles anime.
     */
    val isAnimeOnly: Boolean get() = false

    /**
     * Season, episode, title and year default to null, so a movie call needs only the id, the
     * type and the callbacks.
     */
    suspend fun extract(
        tmdbId: Int,
        mediaType: String,
        season: Int? = null,
        episode: Int? = null,
        title: String? = null,
        year: Int? = null,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    )
}
