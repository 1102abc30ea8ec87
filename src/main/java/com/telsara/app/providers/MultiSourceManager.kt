/*
 * Runs every registered stream extractor and two direct link clients at the same time for one
 * title, and passes their results through shared duplicate-filtering wrappers before handing them
 * to the caller's callbacks. fetchLinks opens a coroutine scope, starts one IO-dispatched async
 * job per source, and returns only after all of them finish. While it runs, callbacks may fire
 * from several threads in any order. The duplicate-tracking sets exist only for one call, so
 * repeats are dropped within a call but not across calls.
 */
package com.telsara.app.providers

import android.util.Log
import com.telsara.app.providers.extractors.AnimeXExtractor
import com.telsara.app.providers.extractors.BaseExtractor
import com.telsara.app.providers.extractors.MegaPlayExtractor
import com.telsara.app.providers.extractors.VidSrcExtractor
import com.telsara.app.providers.extractors.VidzyExtractor
import com.telsara.app.providers.extractors.VixSrcExtractor
import com.telsara.app.providers.extractors.extractWithAbsolute
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * MultiSource Manager orchestrates parallel execution of all multi-source streaming providers.
 * Merges, deduplicates, and emits results as they arrive.
 */
object MultiSourceManager {
    private const val TAG = "MultiSourceManager"

    /**
     * List order only sets the order in which jobs are started; links arrive in whatever order the
     * jobs finish.
     */
    val extractors: List<BaseExtractor> = listOf(
        VidSrcExtractor(),
        VidzyExtractor(),
        VixSrcExtractor(),
        AnimeXExtractor(),
        MegaPlayExtractor()
    )

    suspend fun fetchLinks(
        tmdbId: Int,
        mediaType: String,
        season: Int? = null,
        episode: Int? = null,
        title: String? = null,
        year: Int? = null,
        isAnime: Boolean = false,
        absoluteNumber: Int? = null,
        anilistId: Int? = null,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Unit = coroutineScope {
        // With neither an id nor a title nothing can be searched. Example: tmdbId 0 with title
        // "Dune" passes this check, but only anime-only extractors (when isAnime is true) and the
        // 4khdhub client still run.
        if (tmdbId <= 0 && title.isNullOrBlank()) return@coroutineScope

        // Thread-safe memory sets for deduplication
        val seenUrls = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        // These sets are backed by ConcurrentHashMap because the wrappers are called from many IO
        // threads at once. A false result from add means the key was already present, which is the
        // duplicate test.
        val seenSubs = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

        val onExtractorLink: (ExtractorLink) -> Unit = { link ->
            val normalized = link.url.trim().replace("\\/", "/")
            if (normalized.isNotBlank() && seenUrls.add(normalized)) {
                callback(link)
            }
        }

        // The key joins the lowercased language and the trimmed URL. The same file tagged
        // "English" and "english" is sent once, but the same URL under two languages is sent
        // twice. Blank URLs never reach the set.
        val onSubtitleFile: (SubtitleFile) -> Unit = { sub ->
            val key = "${sub.lang.lowercase()}_${sub.url.trim()}"
            if (sub.url.isNotBlank() && seenSubs.add(key)) {
                subtitleCallback(sub)
            }
        }

        val jobs = extractors.map { extractor ->
            async(Dispatchers.IO) {
                if (extractor.isAnimeOnly && !isAnime) {
                    Log.d(TAG, "Skipping ${extractor.name}: content is not anime")
                    return@async
                }
                // When the id is invalid, only anime-only extractors continue, and the check above
                // has already limited them to anime content.
                if (tmdbId <= 0 && !extractor.isAnimeOnly) {
                    return@async
                }
                
                try {
                    Log.d(TAG, "Starting extractor: ${extractor.name} for TMDB ID: $tmdbId ($mediaType, isAnime=$isAnime)")
                    
                    // AnimeX and MegaPlay are called through extractWithAbsolute so they also
                    // receive absoluteNumber and anilistId; every other extractor gets the shared
                    // extract call without those two values.
                    when (extractor) {
                        is com.telsara.app.providers.extractors.AnimeXExtractor -> {
                            extractor.extractWithAbsolute(
                                tmdbId = tmdbId,
                                mediaType = mediaType,
                                season = season,
                                episode = episode,
                                title = title,
                                absoluteNumber = absoluteNumber,
                                knownAnilistId = anilistId,
                                subtitleCallback = onSubtitleFile,
                                callback = onExtractorLink
                            )
                        }
                        is com.telsara.app.providers.extractors.MegaPlayExtractor -> {
                            extractor.extractWithAbsolute(
                                tmdbId = tmdbId,
                                mediaType = mediaType,
                                season = season,
                                episode = episode,
                                title = title,
                                year = year,
                                absoluteNumber = absoluteNumber,
                                anilistId = anilistId,
                                subtitleCallback = onSubtitleFile,
                                callback = onExtractorLink
                            )
                        }
                        else -> {
                            extractor.extract(
                                tmdbId = tmdbId,
                                mediaType = mediaType,
                                season = season,
                                episode = episode,
                                title = title,
                                year = year,
                                subtitleCallback = onSubtitleFile,
                                callback = onExtractorLink
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Catching here stops one extractor's exception from reaching awaitAll and
                    // cancelling the other jobs in the scope.
                    Log.w(TAG, "${extractor.name} extraction encountered an error: ${e.message}")
                }
            }
        }

        // Direct stream sources (4khdhub + Vidy), run alongside the extractors
        val fourKJob = async(Dispatchers.IO) {
            // The 4khdhub client searches by title alone, so it still runs when tmdbId is invalid.
            if (title.isNullOrBlank()) return@async
            try {
                Log.d(TAG, "Starting FourKHDHubClient for title: $title")
                val pk4 = FourKHDHubClient.fetchLinks(
                    title = title,
                    year = year,
                    isTv = mediaType == "tv",
                    season = season,
                    episode = episode
                )
                // Its links come back as a finished list, so they reach callback only after the
                // whole fetch returns, still passing through the same duplicate filter.
                pk4.forEach { onExtractorLink(it) }
            } catch (e: Exception) {
                Log.w(TAG, "FourKHDHubClient extraction error: ${e.message}")
            }
        }

        val vidyJob = async(Dispatchers.IO) {
            // Vidy needs both a valid id and a title; imdbId is always passed as null here.
            if (tmdbId <= 0 || title.isNullOrBlank()) return@async
            try {
                Log.d(TAG, "Starting VidyClient for title: $title")
                val vidy = VidyClient.fetchLinks(
                    tmdbId = tmdbId,
                    imdbId = null,
                    title = title,
                    year = year,
                    isTv = mediaType == "tv",
                    season = season,
                    episode = episode
                )
                vidy.forEach { onExtractorLink(it) }
            } catch (e: Exception) {
                Log.w(TAG, "VidyClient extraction error: ${e.message}")
            }
        }

        (jobs + fourKJob + vidyJob).awaitAll()
        // The count is the number of distinct normalized URLs, which equals the number of links
        // forwarded to callback during this call.
        Log.d(TAG, "Finished MultiSource extraction. Total unique streams found: ${seenUrls.size}")
    }
}
