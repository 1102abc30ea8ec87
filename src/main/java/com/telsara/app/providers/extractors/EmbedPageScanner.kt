/*
 * Shared by the embed-page sources (Vidzy, Vidy): fetches a player page and picks the playable
 * stream URLs (HLS playlists and MP4 files) and the subtitle files (.vtt/.srt) out of its HTML and
 * inline scripts.
 */
package com.telsara.app.providers.extractors

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

object EmbedPageScanner {
    private const val TAG = "EmbedPageScanner"
    const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    private val streamRegex = Regex("""https?:\\?/\\?/[^"'\s<>]+?\.(?:m3u8|mp4)(?:\?[^"'\s<>]*)?""")
    private val subtitleRegex = Regex("""https?:\\?/\\?/[^"'\s<>]+?\.(?:vtt|srt)(?:\?[^"'\s<>]*)?""")

    /** The page text, or null when it can't be fetched. */
    suspend fun fetch(url: String, referer: String? = null): String? = withContext(Dispatchers.IO) {
        try {
            val builder = Request.Builder().url(url).header("User-Agent", USER_AGENT)
            if (!referer.isNullOrBlank()) builder.header("Referer", referer)
            client.newCall(builder.get().build()).execute().use { res ->
                if (res.isSuccessful) res.body?.string() else null
            }
        } catch (e: Exception) {
            Log.w(TAG, "GET $url failed: ${e.message}")
            null
        }
    }

    /** Every distinct stream URL in the page, escaped slashes undone. */
    fun streamUrls(html: String): List<String> =
        streamRegex.findAll(html).map { it.value.replace("\\/", "/") }.distinct().toList()

    /** Every distinct subtitle URL in the page. */
    fun subtitleUrls(html: String): List<String> =
        subtitleRegex.findAll(html).map { it.value.replace("\\/", "/") }.distinct().toList()

    /** The quality a URL names ("1080", "720p" …), or 0 when it names none. */
    fun qualityOf(url: String): Int =
        Regex("""(?<!\d)(2160|1440|1080|720|480|360)p?(?!\d)""").find(url)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /** A subtitle file's language, read from its file name, else "Unknown". */
    fun languageOf(url: String): String =
        url.substringAfterLast('/').substringBefore('?').substringBeforeLast('.')
            .split('_', '-', '.').lastOrNull { it.length in 2..12 && it.all { c -> c.isLetter() } } ?: "Unknown"
}
