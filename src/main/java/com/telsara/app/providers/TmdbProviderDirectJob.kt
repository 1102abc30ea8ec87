/*
 * Holds the arguments of one link lookup. When run, it waits 350 ms and then passes them to
 * MultiSourceManager.fetchLinks, which reports subtitles and links through the two callbacks.
 */
package com.telsara.app.providers

import kotlinx.coroutines.delay

class TmdbProviderDirectJob(
    private val tmdbId: Int,
    private val mediaType: String,
    private val season: Int,
    private val episode: Int,
    private val searchTitle: () -> String?,
    private val year: Int?,
    private val loadData: TmdbProvider.TmdbLoadData,
    private val subtitleCallback: (SubtitleFile) -> Unit,
    private val callback: (ExtractorLink) -> Unit
) {
    suspend fun invokeSuspend() {
        // loadData's isAnime is passed as true only when it equals true, so null becomes false,
        // and absoluteNumber is passed unchanged.
        delay(350L)
        
        // The title is read only after the delay
        MultiSourceManager.fetchLinks(
            tmdbId = tmdbId,
            mediaType = mediaType,
            season = season,
            episode = episode,
            title = searchTitle(),
            year = year,
            isAnime = loadData.isAnime == true,
            absoluteNumber = loadData.absoluteNumber,
            subtitleCallback = subtitleCallback,
            callback = callback
        )
    }
}
