/*
 * The Vidy direct source: opens the title's player page on the configured vidy_domain (by TMDB id,
 * or IMDb id when one is given) and returns the streams found there as links. Without a
 * configured domain it returns nothing.
 */
package com.telsara.app.providers

import app.channels.ConfigManager
import com.telsara.app.providers.extractors.EmbedPageScanner

object VidyClient {
    suspend fun fetchLinks(
        tmdbId: Int,
        imdbId: String?,
        title: String,
        year: Int?,
        isTv: Boolean,
        season: Int?,
        episode: Int?
    ): List<ExtractorLink> {
        val base = ConfigManager.vidyDomain.trim().removeSuffix("/")
        if (base.isBlank()) return emptyList()
        val id = imdbId?.takeIf { it.isNotBlank() } ?: tmdbId.toString()
        val pageUrl = if (isTv) "$base/embed/tv/$id/${season ?: 1}/${episode ?: 1}" else "$base/embed/movie/$id"
        val html = EmbedPageScanner.fetch(pageUrl, "$base/") ?: return emptyList()
        val label = if (year != null) "$title ($year)" else title
        return EmbedPageScanner.streamUrls(html).mapIndexed { index, url ->
            val quality = EmbedPageScanner.qualityOf(url)
            ExtractorLink(
                "Vidy",
                "Vidy - Source ${index + 1}" + if (quality > 0) " - ${quality}p" else "",
                url,
                "$base/",
                quality,
                headers = mapOf("Referer" to "$base/", "User-Agent" to EmbedPageScanner.USER_AGENT)
            ).also { android.util.Log.d("VidyClient", "Link for $label: $url") }
        }
    }
}
