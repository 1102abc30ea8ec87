/*
 * Looks up anime streams on the IO dispatcher. It first resolves the title to an anime record and
 * builds an ordered list of episode numbers to try. For each number it fetches the server lists,
 * then pulls sources from up to three servers in each sub and dub category. Each subtitle and link
 * goes to its callback as soon as it is built, so callers still get the results found before a
 * later server fails. Two sets shared across the whole loop stop any repeat from being emitted,
 * and the loop ends after the first episode number that produced a stream.
 */
package com.telsara.app.providers.extractors

import android.util.Log
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the anime and emits subtitles and streams for the first episode number that yields streams.
 */
internal suspend fun AnimeXExtractor.extractWithAbsolute(
    title: String?,
    mediaType: String,
    season: Int?,
    episode: Int?,
    absoluteNumber: Int?,
    tmdbId: Int,
    knownAnilistId: Int?,
    subtitleCallback: (SubtitleFile) -> Unit,
    callback: (ExtractorLink) -> Unit
) = withContext(Dispatchers.IO) {
    // A null or blank title returns before any lookup, so neither callback fires.
    if (title.isNullOrBlank()) {
        Log.w("AnimeXExtractor", "AnimeX extraction skipped: title is blank")
        return@withContext
    }

    val isMovie = mediaType.equals("movie", ignoreCase = true)
    // A missing season or episode defaults to 1. A missing absolute number falls back to the local
    // episode, so the two differ only when the caller gave both.
    val targetSeason = season ?: 1
    val targetEpisodeLocal = episode ?: 1
    val targetAbsolute = absoluteNumber ?: targetEpisodeLocal

    Log.d("AnimeXExtractor", "Starting AnimeX extraction for '$title' (TMDB: $tmdbId, $mediaType, S${targetSeason}E${targetEpisodeLocal}, abs=$targetAbsolute, anilistId=$knownAnilistId)")

    // 1. Resolve Anime metadata and target episode numbers
    val resolved = resolveAnime(title, tmdbId, targetSeason, isMovie, knownAnilistId)

    if (resolved == null) {
        Log.w("AnimeXExtractor", "AnimeX: Could not resolve anime metadata for '$title'")
        return@withContext
    }

    val anilistId = resolved.id
    // An unknown episode count becomes 0, which passes the short-series check below.
    val totalEp = resolved.episodeCount ?: 0

    // Determine which episode/part numbers we need to query
    // Movie -> 1
    // Season-specific -> targetEpisodeLocal
    // Continuous -> try local first if both totalEp and the absolute number are <= 50, else try absolute first
    val episodeNumbers: List<Int> = if (isMovie) {
        listOf(1)
    } else if (resolved.isSeasonSpecific) {
        listOf(targetEpisodeLocal)
    } else if (targetAbsolute != targetEpisodeLocal) {
        // For example, local episode 3 with absolute 28 on a 24-episode entry tries [3, 28].
        // Absolute 75 instead tries [75, 3].
        if (totalEp <= 50 && targetAbsolute <= 50) {
            listOf(targetEpisodeLocal, targetAbsolute)
        } else {
            listOf(targetAbsolute, targetEpisodeLocal)
        }
    } else {
        listOf(targetEpisodeLocal)
    }

    // Both sets live outside the episode loop, so a URL already emitted for one number is not
    // emitted again for the next. emittedUrls also decides when to stop.
    val emittedUrls = mutableSetOf<String>()
    val emittedSubtitles = mutableSetOf<String>()

    // 2. Query the servers for each episode number until sources are found
    for (epNum in episodeNumbers) {
        Log.d("AnimeXExtractor", "AnimeX: Querying servers for $anilistId ep $epNum")
        
        // A failed server lookup, or one with no sub and no dub providers, moves on to the next
        // candidate number.
        val sync = fetchServers(anilistId, epNum) ?: continue
        if (sync.subProviders.isEmpty() && sync.dubProviders.isEmpty()) continue

        // Prioritize fetching Sub and Dub sources in order
        val categories = mutableListOf<String>()
        if (sync.subProviders.isNotEmpty()) categories.add("sub")
        if (sync.dubProviders.isNotEmpty()) categories.add("dub")

        for (cat in categories) {
            // Counts the servers in this category that returned usable sources. The count feeds
            // the "Server N" suffix and is reset for each category.
            var serverExtractionCount = 0
            val serverList = if (cat == "sub") sync.subProviders else sync.dubProviders
            // Take up to 3 server providers, sorted by favorite AnimeX providers
            val prioritizedServers = serverList.sortedBy { provider ->
                val idx = AnimeXExtractor.PRIORITY_PROVIDERS.indexOf(provider.id)
                // Providers missing from PRIORITY_PROVIDERS get 999. Because sortedBy is stable,
                // they keep their original order behind the listed ones before the first three are
                // taken.
                if (idx >= 0) idx else 999
            }.take(3)

            for (server in prioritizedServers) {
                // An exception from one server is logged and swallowed, so the remaining servers
                // and categories are still tried.
                try {
                    val resp = fetchSources(anilistId, epNum, cat, server.id) ?: continue
                    val headers = resp.headers ?: emptyMap()

                    // Emit subtitles
                    resp.tracks?.forEach { track ->
                        val trackUrl = track.url
                        if (!trackUrl.isNullOrBlank()) {
                            val cleanedTrackUrl = trackUrl.trim()
                            val finalSubUrl = if (cleanedTrackUrl.startsWith("https:///", ignoreCase = true)) {
                                "https://${cleanedTrackUrl.removePrefix("https:///")}"
                            } else if (cleanedTrackUrl.startsWith("http:///", ignoreCase = true)) {
                                "http://${cleanedTrackUrl.removePrefix("http:///")}"
                            } else {
                                cleanedTrackUrl
                            }

                            // Repeats across servers are dropped, but the same URL under two
                            // different lang values is emitted twice.
                            val trackKey = "${track.lang}_${finalSubUrl}"
                            if (emittedSubtitles.add(trackKey)) {
                                // The label is preferred over lang, with "English" as the last
                                // fallback. Known provider tags are then stripped, either as a
                                // leading "Name -" or "Name:" prefix or as a trailing "(Name)",
                                // and an empty result also becomes "English".
                                val labelStr = track.label?.takeIf { it.isNotBlank() } ?: track.lang?.takeIf { it.isNotBlank() } ?: "English"
                                
                                val cleanedLabel = labelStr
                                    .replace(Regex("^(?:AnimeX|VidSrc|OS|MovieBox)\\s*[-:]\\s*", RegexOption.IGNORE_CASE), "")
                                    .replace(Regex("\\s*\\((?:AnimeX|VidSrc|MovieBox|OpenSubs)\\)", RegexOption.IGNORE_CASE), "")
                                    .trim()
                                val languageName = if (cleanedLabel.isBlank()) "English" else cleanedLabel

                                // Pass the stream's Referer along with the subtitle URL
                                val subRef = headers["Referer"] ?: headers["referer"]
                                val subHeaderUrl = if (!subRef.isNullOrBlank()) {
                                    val encodedSubRef = runCatching { java.net.URLEncoder.encode(subRef, "UTF-8") }.getOrNull()
                                    if (encodedSubRef != null) {
                                        "$finalSubUrl#ref=$encodedSubRef"
                                    } else {
                                        finalSubUrl
                                    }
                                } else {
                                    finalSubUrl
                                }

                                subtitleCallback(
                                    SubtitleFile(languageName, subHeaderUrl)
                                )
                            }
                        }
                    }

                    // Emit audio/video direct sources
                    val sources = resp.sources?.filter { !it.url.isNullOrBlank() } ?: emptyList()
                    val hasSources = sources.isNotEmpty()
                    if (hasSources) {
                        // This increment runs before the links are built, so the first server with
                        // sources gets no number in its names and later ones get "Server 2" and
                        // "Server 3".
                        serverExtractionCount++
                    }
                    sources.forEach { source ->
                        val url = source.url?.trim() ?: return@forEach
                        val transformedUrl = transformSourceUrl(url, server.id)
                        // Duplicates are checked on the transformed URL, so raw URLs that map to
                        // the same result give a single link. A blank result is dropped.
                        if (transformedUrl.isNotBlank() && emittedUrls.add(transformedUrl)) {
                            // A link counts as HLS when its type mentions mpegurl or its URL
                            // contains .m3u8, and HLS links are marked type = 0.
                            val isM3U8 = source.type?.contains("mpegurl", true) == true || transformedUrl.contains(".m3u8")
                            
                            val langTag = if (cat == "dub") "English Dub" else "Original Audio"
                            val catName = if (cat == "dub") "English" else "Japanese"
                            
                            // When inferQuality gives no positive height, the label shows the raw
                            // quality text, or "1080p" if that text is missing or "auto". The
                            // numeric quality then falls back to 1080.
                            var qualityStr = inferQuality(source.quality)
                            var qualityDisplay = if (qualityStr > 0) "${qualityStr}p" else {
                                val cleanedQ: String? = source.quality?.trim()
                                if (cleanedQ.isNullOrBlank() || cleanedQ.equals("auto", ignoreCase = true)) {
                                    "1080p" // Default quality when the source gives none
                                } else {
                                    cleanedQ
                                }
                            }

                            val sName = if (serverExtractionCount > 1) {
                                "$langTag - Server $serverExtractionCount - $qualityDisplay"
                            } else {
                                "$langTag - $qualityDisplay"
                            }

                            // Default headers, with the source's Referer/Origin added when present
                            val headersMap = mutableMapOf("User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36", "Accept" to "*/*")
                            // Map lookups are case-sensitive, so both the capitalised and the
                            // lowercase header names are checked.
                            val finalRef = headers["Referer"] ?: headers["referer"]
                            val finalOrigin = headers["Origin"] ?: headers["origin"]
                            if (!finalRef.isNullOrBlank()) headersMap["Referer"] = finalRef
                            if (!finalOrigin.isNullOrBlank()) headersMap["Origin"] = finalOrigin

                            val link = ExtractorLink(
                                source = langTag,
                                name = sName,
                                url = transformedUrl,
                                referer = finalRef ?: "",
                                quality = if (qualityStr > 0) qualityStr else 1080,
                                lang = catName,
                                type = if (isM3U8) 0 else 1,
                                headers = headersMap
                            )
                            Log.d("AnimeXExtractor", "Emitting stream: $sName -> $transformedUrl")
                            callback(link)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("AnimeXExtractor", "Anime provider ${server.id}/$cat error: ${e.message}")
                }
            }
        }

        // emittedUrls includes streams from earlier numbers, so once any number yields a stream
        // the remaining candidates are skipped.
        if (emittedUrls.isNotEmpty()) {
            Log.d("AnimeXExtractor", "AnimeX successfully extracted ${emittedUrls.size} stream(s) for ep $epNum")
            return@withContext // Stop once an episode number produced streams
        }
    }
}
