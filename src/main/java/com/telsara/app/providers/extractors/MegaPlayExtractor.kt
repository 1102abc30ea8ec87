/*
 * The MegaPlay anime source: finds the AniList id (given, or mapped from the TMDB id through
 * ani.zip), opens the sub and dub players for the episode (its absolute number when known) and
 * passes the HLS sources and subtitle tracks each player lists to the callbacks. Anime only.
 */
package com.telsara.app.providers.extractors

import android.util.Log
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MegaPlayExtractor : BaseExtractor {
    override val name: String = "MegaPlay"
    override val mainUrl: String = "https://megaplay.buzz"
    override val isAnimeOnly: Boolean = true

    override suspend fun extract(
        tmdbId: Int,
        mediaType: String,
        season: Int?,
        episode: Int?,
        title: String?,
        year: Int?,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ) = extractWithAbsolute(tmdbId, mediaType, season, episode, title, year, null, null, subtitleCallback, callback)

    suspend fun extractWithAbsolute(
        tmdbId: Int,
        mediaType: String,
        season: Int?,
        episode: Int?,
        title: String?,
        year: Int?,
        absoluteNumber: Int?,
        anilistId: Int?,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ) = withContext(Dispatchers.IO) {
        val aniId = anilistId ?: anilistIdFor(tmdbId) ?: run {
            Log.w(TAG, "No AniList id for '$title' (TMDB $tmdbId)")
            return@withContext
        }
        val ep = absoluteNumber?.takeIf { it > 0 } ?: episode ?: 1
        for (category in listOf("sub", "dub")) {
            val pageUrl = "$mainUrl/stream/ani/$aniId/$ep/$category"
            val html = EmbedPageScanner.fetch(pageUrl, "$mainUrl/") ?: continue
            val dataId = Regex("""data-id\s*=\s*["'](\d+)["']""").find(html)?.groupValues?.get(1) ?: continue
            val json = EmbedPageScanner.fetch("$mainUrl/stream/getSources?id=$dataId", pageUrl) ?: continue
            val root = try { JSONObject(json) } catch (e: Exception) { continue }
            val sources = root.optJSONObject("sources")
            val file = sources?.optString("file").orEmpty()
            if (file.isNotBlank()) {
                val label = if (category == "dub") "English Dub" else "Original Audio"
                callback(ExtractorLink(
                    name,
                    "$name - $label",
                    file,
                    "$mainUrl/",
                    1080,
                    lang = category,
                    headers = mapOf("Referer" to "$mainUrl/", "Origin" to mainUrl, "User-Agent" to EmbedPageScanner.USER_AGENT)
                ))
            }
            val tracks = root.optJSONArray("tracks") ?: continue
            for (i in 0 until tracks.length()) {
                val track = tracks.optJSONObject(i) ?: continue
                val url = track.optString("file")
                if (url.isBlank() || track.optString("kind") == "thumbnails") continue
                subtitleCallback(SubtitleFile(track.optString("label").ifBlank { "Unknown" }, url))
            }
        }
    }

    /** The AniList id that ani.zip maps the TMDB id to, or null. */
    private suspend fun anilistIdFor(tmdbId: Int): Int? {
        if (tmdbId <= 0) return null
        val json = EmbedPageScanner.fetch("https://api.ani.zip/v2/mappings?themoviedb_id=$tmdbId") ?: return null
        return try {
            JSONObject(json).optInt("anilist_id", 0).takeIf { it > 0 }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val TAG = "MegaPlayExtractor"
    }
}
