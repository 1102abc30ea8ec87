package com.telsara.app.ui

import android.net.Uri
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.MyApplication
import com.telsara.app.providers.extractors.HeaderInterceptor
import com.telsara.app.providers.extractors.OpenSubtitlesExtractor
import gesture.GestureController
import java.io.File
import java.security.KeyStore
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import playback.PlaybackState
import utils.SubtitleCipher

/**
 * Player screen for movies and episodes; its fields hold the state of the stream that is playing
 * now.
 */
@UnstableApi
class VodPlayerActivity : AppCompatActivity() {
    lateinit var loadingSpinner: ProgressBar
    var backButton: View? = null
    var drawerLayout: DrawerLayout? = null
    lateinit var episodeListView: RecyclerView
    var cancelAutoNextButton: View? = null

    @JvmField var resumePosition: Long? = null
    var currentStream: PlaybackState? = null

    var subtitleTracks: List<SubtitleEntry> = emptyList()
    var selectedSourceIndex = 0
    /**
     * In these indices, -1 means nothing is selected. loadStream sets all three to -1 before a new
     * stream loads.
     */
    var selectedAudioIndex = -1
    var selectedSubtitleIndex = -1
    var fillMode: Boolean = false

    var errorText: TextView? = null
    var hasSubtitlesLoaded: Boolean = false
    var isSeeking: Boolean = false

    var hideControlsTimer: CountDownTimer? = null
    var isControlsVisible = false
    var isBuffering = false
    var audioAutoSelected = false
    var adapter: GestureController? = null
    var locale: Locale? = null
    var isSeries = false
    var currentUrl: String? = null
    var activeSubtitle: SubtitleEntry? = null

    /**
     * Subtitle URLs being fetched. Both sets are cleared in loadStream so bookkeeping from one
     * stream never carries into the next.
     */
    val pendingSubtitleUrls = mutableSetOf<String>()

    val failedSubtitleUrls = mutableSetOf<String>()

    /**
     * Returns a local path for the subtitle, or null. Lookup order: local paths unchanged, the
     * OpenSubtitles extractor, cached .vtt, cached .srt, cached file with the URL-guessed
     * extension, then a network download.
     */
    fun resolveSubtitleUrl(url: String): String? {
        var u = url
        // Local files, content URIs and absolute paths need no download and are returned
        // untouched.
        if (u.startsWith("file://", true) || u.startsWith("file:", true) || u.startsWith("content://", true) || u.startsWith("/")) return u

        if (u.startsWith("https:///", true)) u = "https://" + u.removePrefix("https:///")
        else if (u.startsWith("http:///", true)) u = "http://" + u.removePrefix("http:///")

        if (u.startsWith("http://dl.opensubtitles.org", true)) u = u.replace("http://dl.opensubtitles.org", "https://dl.opensubtitles.org")
        if (u.contains("opensubtitles", true)) {
            // A non-null result from the extractor is used directly. Otherwise the generic
            // download path below runs.
            OpenSubtitlesExtractor.downloadAndExtract(u)?.let { return it }
        }

        val cacheDir = MyApplication.instance.cacheDir
        val subDir = File(cacheDir, "vod_subs")
        subDir.mkdirs()

        val baseUrl = u.substringBefore("#")
        val params = u.substringAfter("#", "")
        val encParam = getQueryParam(params, "enc")
        val langParam = getQueryParam(params, "lang")

        val refParam = getQueryParam(params, "ref") ?: getQueryParam(params, "referer")

        // Guess from the URL, used to name the cache file. It matches anywhere in the URL, not
        // only at the end, and falls back to srt.
        val ext = when {
            baseUrl.contains(".vtt", true) -> "vtt"
            baseUrl.contains(".ass", true) -> "ass"
            baseUrl.contains(".ssa", true) -> "ssa"
            baseUrl.contains(".ttml", true) -> "ttml"
            baseUrl.contains(".xml", true) -> "ttml"
            baseUrl.contains(".dfxp", true) -> "ttml"
            else -> "srt"
        }

        // The cache key comes only from the base URL, so links that differ only in fragment
        // options share one cached file.
        val hash = Math.abs(baseUrl.hashCode()).toString()
        
        val vttFile = File(subDir, "sub_$hash.vtt")
        if (vttFile.exists()) {
            // A cached file that fails validation is deleted so it gets downloaded again below.
            if (isValidSubtitleFile(vttFile)) {
                encryptFileIfPlain(vttFile, encParam, langParam)
                return "file://${vttFile.absolutePath}"
            }
            vttFile.delete()
        }

        val srtFile = File(subDir, "sub_$hash.srt")
        if (srtFile.exists()) {
            if (isValidSubtitleFile(srtFile)) {
                encryptFileIfPlain(srtFile, encParam, langParam)
                
                // An .srt-named file may really hold WebVTT. The first 32 characters are checked
                // for a WEBVTT header, and read errors count as not VTT.
                val isActuallyVtt = try {
                    srtFile.bufferedReader().use { reader ->
                        val startChars = CharArray(32)
                        val read = reader.read(startChars)
                        if (read > 0) {
                            val startText = String(startChars, 0, read).trim()
                            startText.startsWith("WEBVTT", true)
                        } else false
                    }
                } catch (e: Throwable) { false }

                if (isActuallyVtt) {
                    // Renaming lets the next lookup take the .vtt branch directly.
                    srtFile.renameTo(vttFile)
                    return "file://${vttFile.absolutePath}"
                }
                return "file://${srtFile.absolutePath}"
            }
            srtFile.delete()
        }

        val otherFile = File(subDir, "sub_$hash.$ext")
        if (otherFile.exists()) {
            if (isValidSubtitleFile(otherFile)) {
                encryptFileIfPlain(otherFile, encParam, langParam)
                return "file://${otherFile.absolutePath}"
            }
            otherFile.delete()
        }

        try {
            // Uses the platform's default trust store (null KeyStore) for TLS.
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers

            val sslContext = javax.net.ssl.SSLContext.getInstance("TLS")
            sslContext.init(null, trustManagers, java.security.SecureRandom())

            val client = OkHttpClient.Builder()
                .sslSocketFactory(sslContext.socketFactory, trustManagers[0] as X509TrustManager)
                .addInterceptor(HeaderInterceptor(1))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build()
            
            // Unparseable or host-less URLs give an empty host, which skips the host-based
            // referers below.
            val urlHost = runCatching { Uri.parse(baseUrl).host }.getOrDefault("") ?: ""
            
            // Keeps the last two labels, e.g. "cdn.subs.example.com" becomes "example.com". A name
            // with no dot is returned unchanged.
            fun getRootDomain(h: String): String {
                if (!h.contains(".")) return h
                val parts = h.split(".")
                return if (parts.size >= 2) parts.takeLast(2).joinToString(".") else h
            }
            val rootDomain = getRootDomain(urlHost)
            
            // Referer candidates, tried in order until one download succeeds; null means no Referer
            val variants = LinkedHashSet<String?>()
            if (!refParam.isNullOrBlank()) variants.add(refParam)
            // Hosts whose name contains this marker get two fixed referers tried first.
            if (urlHost.contains("krussdomi", true)) {
                variants.add("https://krussdomi.com/")
                variants.add("https://kaa.lt/")
            }
            // The player page's own Referer extra, or the current stream URL, is the next
            // candidate, except for opensubtitles links.
            val playerRef = getIntent().getStringExtra("Referer") ?: currentUrl
            if (!playerRef.isNullOrBlank() && !baseUrl.contains("opensubtitles", true)) variants.add(playerRef)
            if (rootDomain.isNotBlank() && !baseUrl.contains("opensubtitles", true)) variants.add("https://$rootDomain/")
            if (urlHost.isNotBlank() && !baseUrl.contains("opensubtitles", true)) variants.add("https://$urlHost/")
            // Null is added last, so the final attempt sends no Referer. The set also drops
            // duplicate candidates.
            variants.add(null)
            
            var resp: okhttp3.Response? = null
            for (vRef in variants) {
                val reqBuilder = okhttp3.Request.Builder()
                reqBuilder.url(baseUrl)
                reqBuilder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                reqBuilder.addHeader("Accept", "*/*")
                if (!vRef.isNullOrBlank()) {
                    reqBuilder.addHeader("Referer", vRef)
                    val vOrigin = runCatching { 
                        val uri = Uri.parse(vRef)
                        "${uri.scheme ?: "https"}://${uri.host}"
                    }.getOrNull()
                    if (!vOrigin.isNullOrBlank()) reqBuilder.addHeader("Origin", vOrigin)
                }
                
                // Failed responses are closed before the next candidate is tried. Only a
                // successful response leaves the loop.
                val tempResp = client.newCall(reqBuilder.build()).execute()
                if (tempResp.isSuccessful) {
                    resp = tempResp
                    break
                }
                tempResp.close()
            }
            
            if (resp == null) {
                 Log.w("VodPlayer", "Subtitle download failed for $baseUrl (exhausted ${variants.size} referer variants)")
                 return null
            }
            
            val body = resp.body ?: return null
            val bytes = body.bytes()
            // 0x1f 0x8b is the gzip magic header. Such bodies are decompressed in memory before
            // decoding.
            val finalBytes = if (bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
                java.util.zip.GZIPInputStream(java.io.ByteArrayInputStream(bytes)).use { it.readBytes() }
            } else bytes
            
            val decodedContent = SubtitleCipher.decrypt(finalBytes, encParam, langParam)
            
            // The detected content format wins over the URL guess when choosing the saved
            // extension, e.g. a ".srt" URL serving "WEBVTT" is saved as .vtt.
            if (isValidSubtitleText(decodedContent)) {
                val trimmed = decodedContent.trim()
                val isVtt = trimmed.startsWith("WEBVTT", true)
                val isTtml = trimmed.startsWith("<tt", true) || trimmed.startsWith("<?xml", true)
                val isAss = trimmed.startsWith("[Script Info]", true)
                
                val finalExt = when {
                    isVtt -> "vtt"
                    isTtml -> "ttml"
                    isAss -> "ass"
                    else -> ext
                }
                
                val outFile = File(subDir, "sub_$hash.$finalExt")
                outFile.writeText(decodedContent, Charsets.UTF_8)
                return "file://${outFile.absolutePath}"
            }
            
            Log.w("VodPlayer", "Downloaded subtitle content is invalid or HTML for $baseUrl")
            return null
        } catch (e: Exception) {
            // Network, TLS, gzip and write errors all end here and give null.
            Log.e("VodPlayer", "Failed to download subtitle from $baseUrl: ${e.message}")
        }

        return null
    }
    var gestureJob: Job? = null

    /**
     * Starts a new stream. It cancels any earlier resolution job, shows the spinner and resets all
     * per-stream state before launching.
     */
    fun loadStream(path: String?) {
        gestureJob?.cancel()
        loadingSpinner.visibility = View.VISIBLE
        subtitleTracks = emptyList()
        activeSubtitle = null
        pendingSubtitleUrls.clear()
        failedSubtitleUrls.clear()
        resumePosition = null
        currentStream = null
        hasSubtitlesLoaded = false
        selectedSourceIndex = -1
        selectedAudioIndex = -1
        selectedSubtitleIndex = -1
        isSeeking = false
        audioAutoSelected = false
        isBuffering = false
        isControlsVisible = false
        runOnMainThread()

        // isSeries, season and episode are read here on the calling thread, so the coroutine works
        // with the values from call time.
        val currentSeries = isSeries
        val (season, episode) = getSeasonEpisode()

        // The job is kept so the next loadStream can cancel this resolution before starting its
        // own.
        gestureJob = lifecycleScope.launch(Dispatchers.IO) {
            resolveStream(
                this@VodPlayerActivity,
                currentSeries,
                path,
                season,
                episode,
            )
        }
    }

    companion object
}
