/*
 * Gathers playable links and subtitles for one title by running two jobs at once on the IO
 * dispatcher and waiting for both. The first job walks the dubs in the given order. For each dub
 * it fetches the play-info and resource endpoints, merges their streams, removes duplicates and
 * placeholders, and emits one ExtractorLink per stream. It then loads captions from an anchor
 * stream. The second job resolves a TMDB id when none was given, then passes links and subtitles
 * from MultiSourceManager and OpenSubtitles to the same callbacks. Stream ids go into the shared
 * DirectMovieBoxProvider.playStreamsMap, and seenSubtitleUrls keeps captions from the first job
 * from being sent twice across dubs.
 */
package com.telsara.app.providers

import com.telsara.app.providers.extractors.OpenSubtitlesExtractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The returned list holds one Unit per job and carries no data; results reach the caller only
 * through callback and subtitleCallback, and seenSubtitleUrls is changed in place.
 */
internal suspend fun CoroutineScope.loadLinksCoroutine(
    provider: DirectMovieBoxProvider,
    sortedTargets: List<DirectMovieBoxProvider.DirectDub>,
    media: DirectMovieBoxProvider.DirectLoadData,
    lang: String,
    tz: String,
    callback: (ExtractorLink) -> Unit,
    seenSubtitleUrls: MutableSet<String>,
    subtitleCallback: (SubtitleFile) -> Unit,
    tmdbId: Int
): List<Unit> {
    val dispatcher = kotlinx.coroutines.Dispatchers.IO
    return awaitAll(
        async(dispatcher) {
            // Dubs are handled one after another, so all links of an earlier dub reach callback
            // before any link of a later dub.
            for (targetDub in sortedTargets) {
                try {
                    // For a movie, season and episode are sent as 0.
                    val pingPath = "/wefeed-mobile-bff/subject-api/play-info?subjectId=${targetDub.subjectId}&se=${media.season ?: 0}&ep=${media.episode ?: 0}"
                    val pingRes = DirectMovieBoxProvider.doGet(pingPath, lang, tz)
                    // The resource list is paged ten episodes at a time
                    val episodeNum = media.episode ?: 0
                    val seasonNum = media.season ?: 0
                    // Episode 1 to 10 gives page 1, episode 11 gives page 2 and episode 23 gives
                    // (22 / 10) + 1 = 3; a missing or zero episode gives page 1.
                    val ep2MoviePage = if (episodeNum > 0) ((episodeNum - 1) / 10) + 1 else 1
                    val ep2MoviePath = "/wefeed-mobile-bff/subject-api/resource?subjectId=${targetDub.subjectId}&se=${seasonNum}&ep=${episodeNum}&page=${ep2MoviePage}"
                    val ep2MovieRes = DirectMovieBoxProvider.doGet(ep2MoviePath, lang, tz)

                    val allStreams = mutableListOf<DirectMovieBoxProvider.DirectStream>()

                    // 1. Parse play-info streams for DASH manifests and sign cookies
                    pingRes.q?.let { payloadStr ->
                        val rootDataObj = JSONObject(payloadStr)
                        @Suppress("NAME_SHADOWING") val innerObj = rootDataObj.optJSONObject("data")
                        // The payload may wrap its fields under "data" or keep them at the root,
                        // so the root is used when "data" is absent.
                        @Suppress("NAME_SHADOWING") val finalDataObj = innerObj ?: rootDataObj
                        val extensionsListArr = finalDataObj.optJSONArray("streams")
                        if (extensionsListArr != null) {
                            for (j in 0 until extensionsListArr.length()) {
                                val entryObj = extensionsListArr.getJSONObject(j)
                                val id = entryObj.optString("id", "")
                                val url = entryObj.optString("url", "")
                                // Check signCookie first, then sign_cookie
                                val sign = entryObj.optString("signCookie", "").ifBlank {
                                     entryObj.optString("sign_cookie", "")
                                }
                                // A stream without a "format" field is treated as DASH.
                                val format = entryObj.optString("format", "DASH")

                                // Properly chain: policy-resolved DASH > placeholder skip > use body.url
                                val resolvedManifest = DirectMovieBoxProvider.resolveDashManifestFromPolicy(sign)
                                val finalUrl = when {
                                    resolvedManifest != null -> resolvedManifest
                                    DirectMovieBoxProvider.isPlaceholderVideo(url, format) -> {
                                        android.util.Log.w("DirectMovieBoxProvider", "Skipping 22s placeholder video for $seasonNum/$episodeNum (no recoverable policy)")
                                        // This continue skips the rest of the loop body, so the
                                        // placeholder never reaches allStreams or playStreamsMap.
                                        continue
                                    }
                                    else -> url
                                }

                                if (id.isNotBlank()) {
                                    // A zero season or episode is stored as 1, so a movie stream
                                    // maps to (1, 1).
                                    DirectMovieBoxProvider.playStreamsMap[id] = Pair(if (seasonNum > 0) seasonNum else 1, if (episodeNum > 0) episodeNum else 1)
                                }
                                allStreams.add(DirectMovieBoxProvider.DirectStream(
                                    id = id,
                                    format = if (resolvedManifest != null) "DASH" else format,
                                    url = finalUrl,
                                    resolutions = entryObj.optString("resolutions", "1080"),
                                    signCookie = sign
                                ))
                            }
                        }
                    }

                    // 2. Parse resource endpoint for MP4 links
                    ep2MovieRes.q?.let { ep2MoviePayloadStr ->
                        val rootEp2MovieObj = JSONObject(ep2MoviePayloadStr)
                        @Suppress("NAME_SHADOWING") val innerEp2MovieObj = rootEp2MovieObj.optJSONObject("data")
                        @Suppress("NAME_SHADOWING") val finalEp2MovieDataObj = innerEp2MovieObj ?: rootEp2MovieObj
                        val ep2MovieListArr = finalEp2MovieDataObj.optJSONArray("list")
                        if (ep2MovieListArr != null) {
                            for (k in 0 until ep2MovieListArr.length()) {
                                val ep2MovieEntryObj = ep2MovieListArr.getJSONObject(k)
                                val resLink = ep2MovieEntryObj.optString("resourceLink", "")
                                if (resLink.isNotBlank()) {
                                    val epSe2Match = ep2MovieEntryObj.optInt("se", 0)
                                    val epEp2Match = ep2MovieEntryObj.optInt("ep", 0)
                                    // A movie, with season and episode both 0, accepts every
                                    // listed resource, while a series accepts only entries whose
                                    // se and ep both match exactly.
                                    if ((seasonNum <= 0 && episodeNum <= 0) || (epSe2Match == seasonNum && epEp2Match == episodeNum)) {
                                        val resTitle = ep2MovieEntryObj.optString("title", "")
                                        // A title such as "Show 1080P" yields "1080"; a title with
                                        // no three- or four-digit number before a P falls back to
                                        // "720".
                                        val resQua = Regex("(\\d{3,4})[Pp]").find(resTitle)?.groupValues?.get(1) ?: "720"
                                        val resId = ep2MovieEntryObj.optString("resourceId", "")
                                            .ifBlank { ep2MovieEntryObj.optString("postId", "") }
                                        if (resId.isNotBlank()) {
                                            DirectMovieBoxProvider.playStreamsMap[resId] = Pair(if (seasonNum > 0) seasonNum else 1, if (episodeNum > 0) episodeNum else 1)
                                        }
                                        allStreams.add(DirectMovieBoxProvider.DirectStream(
                                            id = resId,
                                            format = "MP4",
                                            url = resLink,
                                            resolutions = resQua,
                                            signCookie = null
                                        ))
                                    }
                                }
                            }
                        }
                    }

                    // Deduplicate
                    val uniqueStreams = allStreams.distinctBy { it.url }.sortedByDescending { it.url.contains(".mpd") || it.format.equals("DASH", ignoreCase = true) }

                    // Filter out any placeholder streams that slipped through
                    val filteredStreams = uniqueStreams.filter { !DirectMovieBoxProvider.isPlaceholderVideo(it.url, it.format) }

                    // The counter only increases for streams with a non-blank URL, so source
                    // numbers stay consecutive.
                    var sourceNum = 1
                    filteredStreams.forEach { s ->
                        if (s.url.isNotBlank()) {
                            // A DASH or .mpd stream is labelled "Multi", and a stream with
                            // resolutions "720" is labelled "720p".
                            val sourceLabel = if (s.url.contains(".mpd")) "Multi" else if (s.format.equals("DASH", ignoreCase = true)) "Multi" else if (s.resolutions.isNotBlank()) "${s.resolutions}p" else "Default"
                            // A dub with no name or named "Original" is labelled "Original Audio",
                            // giving names such as "Original Audio - Source 1 - Multi".
                            val finalAudioName = if (!targetDub.lanName.isNullOrBlank() && !targetDub.lanName.equals("Original", ignoreCase = true)) targetDub.lanName else "Original Audio"
                            val streamName = "$finalAudioName - Source $sourceNum - $sourceLabel"
                            sourceNum++
                            val extractor = provider.newExtractorLink(provider.name, streamName, s.url, 0) {
                                if (s.url.contains(".m3u8") || s.format.equals("HLS", ignoreCase = true)) {
                                }
                                // Direct MP4 links are sent without the Referer, User-Agent and
                                // Cookie headers that every other stream gets.
                                if (s.format.equals("MP4", ignoreCase = true) || s.url.endsWith(".mp4")) {
                                    this.referer = ""
                                    this.headers = emptyMap()
                                } else {
                                    val host = "https?://[^/]+".toRegex().find(s.url)?.value ?: DirectMovieBoxProvider.activeHost
                                    this.referer = "$host/"
                                    val hMap = mutableMapOf<String, String>()
                                    hMap["Referer"] = "$host/"
                                    hMap["User-Agent"] = DirectMovieBoxProvider.getUserAgent()
                                    // The sign cookie from play-info is passed as the Cookie
                                    // header, and only when one was found.
                                    if (!s.signCookie.isNullOrBlank()) {
                                        hMap["Cookie"] = s.signCookie
                                    }
                                    this.headers = hMap
                                }
                                this.quality = provider.getQualityFromName(s.resolutions)
                                this.lang = targetDub.lanCode
                                this.type = targetDub.type
                            }
                            callback.invoke(extractor)
                        }
                    }

                    // Captions are anchored on the first DASH stream with an id, else the first stream with an id
                    val dashAnchor = filteredStreams.firstOrNull { !it.id.isNullOrBlank() && (it.url.contains(".mpd") || it.format.equals("DASH", ignoreCase = true)) }
                    // If no DASH stream has an id, captions anchor on the first stream with an id,
                    // and playInfoId is then null.
                    val captionAnchor = dashAnchor ?: filteredStreams.firstOrNull { !it.id.isNullOrBlank() }

                    android.util.Log.d("DirectMovieBoxProvider", "Caption anchor: id=${captionAnchor?.id} format=${captionAnchor?.format} playInfoId=${dashAnchor?.id} sources=${filteredStreams.size} dub=${targetDub.lanName} s/e=$seasonNum/$episodeNum")

                    // If no stream has an id, no captions are requested for this dub.
                    if (captionAnchor != null) {
                        DirectMovieBoxProvider.loadCaptions(
                            id = captionAnchor.id,
                            subjectId = targetDub.subjectId ?: "",
                            se = seasonNum,
                            ep = episodeNum,
                            sh = lang,
                            tz = tz,
                            fallbackFormat = captionAnchor.format.ifBlank { "DASH" },
                            playInfoId = dashAnchor?.id,
                            callback = { file ->
                                if (seenSubtitleUrls.add(file.url.replace("`", "").replace("\"", "").trim())) {
                                    subtitleCallback.invoke(file)
                                }
                            }
                        )
                    }
                } catch(e: Exception) {
                    // An error is caught per dub, so one failed dub does not stop the loop over
                    // the remaining dubs.
                    android.util.Log.e("DirectMovieBoxProvider", "loadLinks error for dub ${targetDub.lanName}: ${e.message}", e)
                }
            }
        },
        // External sources
        async(dispatcher) {
            // Without a TMDB id or a title there is nothing to look up, so the external job ends
            // at once.
            if (tmdbId <= 0 && media.tmdbTitle.isNullOrBlank()) return@async
            var resolvedTmdbId = tmdbId
            // A title counts as a series if its media type is "tv" or it has a positive season.
            val isSeries = media.tmdbMediaType == "tv" || (media.season ?: 0) > 0
            if (resolvedTmdbId <= 0) {
                // The search is given 2 for a series and 1 for a movie; a search with no result
                // leaves the id at 0.
                resolvedTmdbId = DirectMovieBoxProvider.Companion.TmdbClient.search(
                    media.tmdbTitle ?: "", null, if (isSeries) 2 else 1
                )?.tmdbId ?: 0
            }
            try {
                delay(350)
                // An explicit isAnime flag wins; otherwise the title counts as anime if any dub
                // name contains "Anime" in any case.
                val isAnime = media.isAnime ?: (media.dubs?.any { it.lanName?.contains("Anime", ignoreCase = true) == true } ?: false)
                MultiSourceManager.fetchLinks(
                    resolvedTmdbId,
                    media.tmdbMediaType ?: if (isSeries) "tv" else "movie",
                    media.season ?: 0,
                    media.episode ?: 0,
                    (media.tmdbTitle?.takeIf { it.isNotBlank() } ?: media.id ?: ""),
                    isAnime = isAnime,
                    subtitleCallback = { file ->
                        val cleanedLang = file.lang
                            .replace(Regex("\\s*\\((?:MovieBox|OpenSubs|VidSrc)\\)", RegexOption.IGNORE_CASE), "").trim()
                        subtitleCallback.invoke(file.copy(lang = cleanedLang))
                    },
                    callback = { link ->
                        callback.invoke(link)
                    }
                )
            } catch (e: Exception) {
                android.util.Log.w("DirectMovieBoxProvider", "MultiSourceManager error: ${e.message}")
            }
            // OpenSubtitles as additional fallback
            if (resolvedTmdbId > 0) {
                try {
                    val imdbId = DirectMovieBoxProvider.Companion.TmdbClient.getImdbId(resolvedTmdbId, isSeries)
                    if (!imdbId.isNullOrBlank()) {
                        // A zero or missing season or episode is passed as null, so a movie lookup
                        // is not limited to an episode.
                        val se = if ((media.season ?: 0) > 0) media.season else null
                        val ep = if ((media.episode ?: 0) > 0) media.episode else null
                        OpenSubtitlesExtractor.fetchSubtitles(imdbId, se, ep) { sub ->
                            val cleanedLang = sub.lang.removePrefix("OS - ")
                                .replace(Regex("\\s*\\((?:MovieBox|OpenSubs|VidSrc)\\)", RegexOption.IGNORE_CASE), "").trim()
                            subtitleCallback.invoke(SubtitleFile(cleanedLang, sub.url))
                        }
                    }
                } catch(e: Exception) {
                    android.util.Log.w("DirectMovieBoxProvider", "OpenSubtitles fetch error in DirectMovieBox: ${e.message}")
                }
            }
        }
    )
}
