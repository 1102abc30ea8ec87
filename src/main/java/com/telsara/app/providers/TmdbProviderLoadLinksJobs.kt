/*
 * Starts three lookups for one title in parallel on the IO dispatcher and waits for all of them to
 * finish. The direct and MovieBox jobs get the shared link and subtitle callbacks. The
 * OpenSubtitles job only feeds subtitles, and only when an IMDb id was resolved.
 */
package com.telsara.app.providers

import android.util.Log
import com.telsara.app.providers.extractors.OpenSubtitlesExtractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadLinksJobs(
    tmdbId: Int,
    mediaType: String,
    season: Int,
    episode: Int,
    searchTitle: String?,
    year: Int?,
    loadData: TmdbProvider.TmdbLoadData,
    subtitleCallback: (SubtitleFile) -> Unit,
    callback: (ExtractorLink) -> Unit,
    subjectType: Int,
    title: String,
    isCasting: Boolean,
    resolvedImdbId: String?
): List<Any?> {
    val directJob = async(Dispatchers.IO) {
        directJob(tmdbId, mediaType, season, episode, searchTitle, year, loadData, subtitleCallback, callback)
    }

    val movieBoxJob = async(Dispatchers.IO) {
        movieBoxJob(subjectType, mediaType, searchTitle, title, year, loadData, season, episode, isCasting, callback, subtitleCallback)
    }

    val openSubtitlesJob = async(Dispatchers.IO) {
        try {
            val imdb = resolvedImdbId

            if (imdb != null) {
                // A season or episode of zero or less becomes null, so a movie with season 0 and
                // episode 0 is queried by IMDb id alone.
                val targetSeason = if (season > 0) season else null
                val targetEpisode = if (episode > 0) episode else null
                OpenSubtitlesExtractor.fetchSubtitles(imdb, targetSeason, targetEpisode) { res ->
                    // Drop the "OS - " prefix and any source tag from the language label
                    val finalLang = res.lang.removePrefix("OS - ").replace(Regex("\\s*\\((?:MovieBox|OpenSubs|VidSrc)\\)", RegexOption.IGNORE_CASE), "").trim()
                    // For example, a label "OS - English (OpenSubs)" ends as "English" before the
                    // copied result reaches subtitleCallback.
                    val safeRes = res.copy(lang = finalLang)
                    subtitleCallback(safeRes)
                }
            }
        } catch (e: Exception) {
            // The error is logged and swallowed here, so a subtitle failure does not make awaitAll
            // throw.
            Log.e("TmdbProvider", "OpenSubtitles fetch failed", e)
        }
        Unit
    }

    // Results come back in argument order, and the subtitle job's slot always holds Unit.
    return awaitAll(directJob, movieBoxJob, openSubtitlesJob)
}
