/*
 * Looks up subtitles for a title by IMDb id on the OpenSubtitles REST search and passes each file,
 * labelled "OS - <language>", to the callback. Season and episode narrow the search to one
 * episode; a failed search passes nothing.
 */
package com.telsara.app.providers.extractors

import android.util.Log
import com.telsara.app.MyApplication
import com.telsara.app.providers.SubtitleFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlin.math.abs

object OpenSubtitlesExtractor {
    private const val TAG = "OpenSubtitlesExtractor"
    private const val BASE_URL = "https://rest.opensubtitles.org/search"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    suspend fun fetchSubtitles(imdbId: String, season: Int?, episode: Int?, callback: (SubtitleFile) -> Unit) {
        val id = imdbId.removePrefix("tt")
        if (id.isBlank()) return
        val path = StringBuilder(BASE_URL)
        if (episode != null) path.append("/episode-").append(episode)
        path.append("/imdbid-").append(id)
        if (season != null) path.append("/season-").append(season)
        val body = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(path.toString())
                    .header("X-User-Agent", "TemporaryUserAgent")
                    .get().build()
                client.newCall(request).execute().use { res -> if (res.isSuccessful) res.body?.string() else null }
            } catch (e: Exception) {
                Log.w(TAG, "Search failed: ${e.message}")
                null
            }
        } ?: return
        val arr = try { JSONArray(body) } catch (e: Exception) { return }
        for (i in 0 until arr.length()) {
            val sub = arr.optJSONObject(i) ?: continue
            val url = sub.optString("SubDownloadLink")
            if (url.isBlank()) continue
            val language = sub.optString("LanguageName").ifBlank { sub.optString("SubLanguageID", "Unknown") }
            callback(SubtitleFile("OS - $language", url))
        }
    }

    /**
     * Downloads a subtitle file link from the search (served gzip-compressed) into
     * cacheDir/vod_subs and returns the path of the unpacked file; a file already fetched for the
     * same link is reused. A failed download gives null. Blocking: call it off the main thread.
     */
    fun downloadAndExtract(url: String): String? {
        val link = url.substringBefore("#")
        val dir = File(MyApplication.instance.cacheDir, "vod_subs")
        dir.mkdirs()
        val target = File(dir, "os_${abs(link.hashCode())}.srt")
        if (target.exists() && target.length() > 0) return target.absolutePath
        return try {
            val request = Request.Builder().url(link)
                .header("X-User-Agent", "TemporaryUserAgent")
                .get().build()
            client.newCall(request).execute().use { res ->
                val bytes = if (res.isSuccessful) res.body?.bytes() else null
                if (bytes == null || bytes.isEmpty()) {
                    null
                } else {
                    // Gzip data starts with 0x1f 0x8b; anything else is kept as it came.
                    val isGzip = bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()
                    val data = if (isGzip) GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() } else bytes
                    target.writeBytes(data)
                    target.absolutePath
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Download failed: ${e.message}")
            null
        }
    }
}
