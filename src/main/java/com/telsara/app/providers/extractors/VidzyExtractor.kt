/*
 * The Vidzy source: opens the title's player page on the configured vidzy_domain and passes the
 * streams and subtitle files it finds there to the callbacks. Without a configured domain it
 * does nothing.
 */
package com.telsara.app.providers.extractors

import android.util.Log
import app.channels.ConfigManager
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile

class VidzyExtractor : BaseExtractor {
    override val name: String = "Vidzy"
    override val mainUrl: String
        get() = ConfigManager.vidzyDomain.trim().removeSuffix("/")

    override suspend fun extract(
        tmdbId: Int,
        mediaType: String,
        season: Int?,
        episode: Int?,
        title: String?,
        year: Int?,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ) {
        val base = mainUrl
        if (base.isBlank() || tmdbId <= 0) return
        val pageUrl = if (mediaType.equals("tv", ignoreCase = true)) {
            "$base/embed/tv/$tmdbId/${season ?: 1}/${episode ?: 1}"
        } else {
            "$base/embed/movie/$tmdbId"
        }
        val html = EmbedPageScanner.fetch(pageUrl, "$base/") ?: return
        val streams = EmbedPageScanner.streamUrls(html)
        Log.d("VidzyExtractor", "Found ${streams.size} streams on $pageUrl")
        streams.forEachIndexed { index, url ->
            val quality = EmbedPageScanner.qualityOf(url)
            callback(ExtractorLink(
                name,
                "$name - Source ${index + 1}" + if (quality > 0) " - ${quality}p" else "",
                url,
                "$base/",
                quality,
                headers = mapOf("Referer" to "$base/", "User-Agent" to EmbedPageScanner.USER_AGENT)
            ))
        }
        EmbedPageScanner.subtitleUrls(html).forEach { url ->
            subtitleCallback(SubtitleFile(EmbedPageScanner.languageOf(url), url))
        }
    }
}
