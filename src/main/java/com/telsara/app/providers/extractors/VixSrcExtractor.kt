/*
 * Resolves a TMDB movie or TV episode id into one playable HLS stream link. extract runs on the IO
 * dispatcher and chains three GET requests through fetchString. The first is a JSON API call that
 * yields a player path. The second fetches the player page, whose script values are pulled out by
 * the companion regexes. The third fetches the master playlist built from those values, which is
 * scanned for audio languages and the tallest video rendition to label the link. The link is
 * handed to the callback once, and a failure at any step ends the call without emitting anything.
 */
package com.telsara.app.providers.extractors

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.telsara.app.providers.ExtractorLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class VixSrcExtractor : BaseExtractor {
    override val name = "VixSrc"
    override val mainUrl: String
        // No config value carries a VixSrc host, so its default address is used.
        get() = "https://vixsrc.to"
    override val isAnimeOnly = false

    companion object {
        private const val TAG = "VixSrcExtractor"
        private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
        /**
         * Shared by all instances; redirects are followed so a moved player or playlist URL still
         * resolves, within a 10 s connect and 12 s read limit.
         */
        private val client = OkHttpClient.Builder()
            .apply {
                followRedirects(true)
                followSslRedirects(true)
                connectTimeout(10, TimeUnit.SECONDS)
                readTimeout(12, TimeUnit.SECONDS)
            }
            .build()
        private val gson = Gson()

        /**
         * These match quoted key/value pairs in the player page script; only REGEX_ASN accepts an
         * empty value, the others need at least one character.
         */
        private val REGEX_URL = Regex("url\\s*:\\s*['\"]([^'\"]+)['\"]")
        private val REGEX_TOKEN = Regex("['\"]token['\"]\\s*:\\s*['\"]([^'\"]+)['\"]")
        private val REGEX_EXPIRES = Regex("['\"]expires['\"]\\s*:\\s*['\"]([^'\"]+)['\"]")
        private val REGEX_ASN = Regex("['\"]asn['\"]\\s*:\\s*['\"]([^'\"]*)['\"]")
        private val REGEX_FHD = Regex("window\\.canPlayFHD\\s*=\\s*(true|false)")
        /**
         * Applied per playlist line: for RESOLUTION=1920x1080 the group captures the height 1080.
         */
        private val REGEX_AUDIO_LANG = Regex("LANGUAGE=\"([^\"]+)\"")
        private val REGEX_AUDIO_NAME = Regex("NAME=\"([^\"]+)\"")
        private val REGEX_RESOLUTION = Regex("RESOLUTION=\\d+x(\\d+)")
    }

    /**
     * Returns the body only for a 2xx status; error codes, network failures and timeouts all
     * become null, so callers treat every failure alike. The default User-Agent is set first so an
     * entry with the same key in headers replaces it.
     */
    private fun fetchString(url: String, headers: Map<String, String>): String? {
        return try {
            val builder = Request.Builder().apply {
                url(url)
                header("User-Agent", USER_AGENT)
                headers.forEach { (k, v) -> header(k, v) }
            }
            client.newCall(builder.build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                resp.body?.string()
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchString error for $url: ${e.message}")
            null
        }
    }

    override suspend fun extract(
        tmdbId: Int,
        mediaType: String,
        season: Int?,
        episode: Int?,
        title: String?,
        year: Int?,
        subtitleCallback: SubtitleCallback,
        callback: StreamCallback,
    ): Unit = withContext(Dispatchers.IO) {
        // Non-positive ids are rejected before any request. A missing season or episode defaults
        // to 1, so a TV call with neither targets S1E1.
        if (tmdbId <= 0) return@withContext
        val isTv = mediaType.equals("tv", ignoreCase = true)
        val s = season ?: 1
        val e = episode ?: 1

        val referer = if (isTv) "$mainUrl/tv/$tmdbId/$s/$e" else "$mainUrl/movie/$tmdbId"
        val apiUrl = if (isTv) "$mainUrl/api/tv/$tmdbId/$s/$e" else "$mainUrl/api/movie/$tmdbId"

        try {
            // Each stage returns quietly on a missing body, unparsable JSON or a null or blank
            // src.
            val apiText = fetchString(apiUrl, mapOf("Referer" to referer, "Accept" to "application/json")) ?: return@withContext
            val json = runCatching { gson.fromJson(apiText, JsonObject::class.java) }.getOrNull() ?: return@withContext
            val src = json.get("src")?.takeUnless { it is JsonNull }?.asString?.trim()
            if (src.isNullOrBlank()) return@withContext

            // An absolute src is used as is; a path like /embed/5 becomes mainUrl + /embed/5, and
            // a bare path gets a slash inserted.
            val playerUrl = when {
                src.startsWith("http://", ignoreCase = true) || src.startsWith("https://", ignoreCase = true) -> src
                src.startsWith("/") -> "$mainUrl$src"
                else -> "$mainUrl/$src"
            }

            val pageText = fetchString(playerUrl, mapOf("Referer" to referer, "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"))
                ?: return@withContext
            val url = REGEX_URL.find(pageText)?.groupValues?.get(1)?.trim()
            val token = REGEX_TOKEN.find(pageText)?.groupValues?.get(1)?.trim()
            val expires = REGEX_EXPIRES.find(pageText)?.groupValues?.get(1)?.trim()
            // All three values are required to build the playlist URL; asn and the FHD flag are
            // optional.
            if (url.isNullOrBlank() || token.isNullOrBlank() || expires.isNullOrBlank()) {
                Log.w(TAG, "VixSrc: missing masterPlaylist parameters for TMDB $tmdbId")
                return@withContext
            }

            val asn = REGEX_ASN.find(pageText)?.groupValues?.get(1)?.trim().orEmpty()
            val canPlayFhd = REGEX_FHD.find(pageText)?.groupValues?.get(1) == "true"

            val masterUrl = buildString {
                append(url)
                append(if (url.contains("?")) "&" else "?")
                append("token=").append(URLEncoder.encode(token, "UTF-8"))
                append("&expires=").append(URLEncoder.encode(expires, "UTF-8"))
                if (asn.isNotBlank()) append("&asn=").append(URLEncoder.encode(asn, "UTF-8"))
                if (canPlayFhd) append("&h=1")
            }

            // Used both for the playlist fetch and on the emitted link, so playback requests carry
            // the same Referer and Origin.
            val playHeaders = mapOf(
                "User-Agent" to USER_AGENT,
                "Referer" to "$mainUrl/",
                "Origin" to mainUrl,
                "Accept" to "*/*",
            )

            val masterText = fetchString(masterUrl, playHeaders)
            // A body that does not begin with #EXTM3U, after leading whitespace, is treated as an
            // error page rather than a playlist.
            if (masterText == null || masterText.isBlank() || !masterText.trimStart().startsWith("#EXTM3U")) {
                Log.w(TAG, "VixSrc: invalid master playlist for TMDB $tmdbId")
                return@withContext
            }
            var maxHeight = 0
            var foundItalian = false
            var foundOriginal = false
            // Scan the master playlist for audio track languages and the highest video resolution
            masterText.lines().forEach { rawLine ->
                val line = rawLine.trim()
                when {
                    line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO") -> {
                        val lang = REGEX_AUDIO_LANG.find(line)?.groupValues?.get(1)?.trim().orEmpty()
                        val audioName = REGEX_AUDIO_NAME.find(line)?.groupValues?.get(1)?.trim().orEmpty()
                        // A track counts as Italian by an ita or it code or a name containing
                        // italian; any other track with a language or name marks an original
                        // track, and tracks with neither are ignored.
                        val isItalian = lang.equals("ita", true) || lang.equals("it", true) ||
                            audioName.contains("italian", true) || audioName.contains("italiano", true)
                        if (isItalian) {
                            foundItalian = true
                        } else if (lang.isNotBlank() || audioName.isNotBlank()) {
                            foundOriginal = true
                        }
                    }
                    line.startsWith("#EXT-X-STREAM-INF:") -> {
                        // Keeps the largest height seen; a line without RESOLUTION counts as 0.
                        val height = REGEX_RESOLUTION.find(line)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                        if (height > maxHeight) maxHeight = height
                    }
                }
            }
            // With no resolution in the playlist, the height is taken from the FHD flag: 1080 if
            // set, otherwise 720.
            if (maxHeight <= 0) maxHeight = if (canPlayFhd) 1080 else 720
            // Example: one ita track plus one eng track at 1080 gives the badge Original / Italian
            // - 1080p. With no audio entries at all, the else branch labels the stream English.
            val (badge, langLabel) = when {
                foundOriginal && foundItalian -> "Original / Italian - ${maxHeight}p" to "Original / Italian"
                foundItalian -> "Italian Audio - ${maxHeight}p" to "Italian"
                else -> "Original Audio - ${maxHeight}p" to "English"
            }
            Log.d(TAG, "Emitting VixSrc stream: $badge -> $masterUrl")
            // The referer passed is mainUrl with a trailing slash, and maxHeight serves as the
            // quality value.
            val response = ExtractorLink(
                name,
                badge,
                masterUrl,
                "$mainUrl/",
                maxHeight,
                langLabel,
                0,
                playHeaders
            )
            callback(response)
        } catch (e: Exception) {
            // Exceptions from parsing, URL building or the callback are logged here rather than
            // thrown to the caller.
            Log.w(TAG, "VixSrc extraction failed for TMDB $tmdbId: ${e.message}")
        }
    }
}
