/*
 * Runs video-on-demand playback for movies and series episodes, with subtitle loading and helpers
 * for language labels. The series fields seasons, retryCount2 (season index) and currentItemIndex
 * (episode index) are shared state: playNextEpisode and playPreviousEpisode move these indexes,
 * then playEpisode rebuilds the title and starts loading the episode. External subtitles are keyed
 * by getCurrentContentId, which includes season and episode for series. Their URL and offset come
 * from the "telsara_prefs" preferences, and the files are cached under cacheDir/ext_subs.
 * loadSubtitleText reads bytes from content, file, local or remote sources and hands them to
 * SubtitleCipher.decode.
 */
package com.telsara.app.ui

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.telsara.app.providers.extractors.HeaderInterceptor
import com.telsara.app.util.AnalyticsHelper
import filters.FilterRule
import kotlinx.coroutines.launch
import subtitles.SubtitleCipher
import unnamed.SubtitleFilter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import java.util.zip.GZIPInputStream

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    // ── UI ────────────────────────────────────────────────────────────────────
    var playerView              : PlayerView?         = null
    var loadingSpinner          : ProgressBar?        = null

    val AUTO_HIDE_DELAY_MS      : Long

    // ── Subtitles ─────────────────────────────────────────────────────────────
    var subtitleTracks : List<SubtitleEntry> = emptyList()

    // ── Controls ──────────────────────────────────────────────────────────────
    var controlsPanelView  : View?                     = null
    var channelListView    : androidx.recyclerview.widget.RecyclerView? = null
    var subtitleDialog     : android.app.Dialog?       = null
    var currentTab         : PanelTab                  = PanelTab.CHANNELS
    var titleText          : TextView?                 = null
    var aspectRatioButton  : View?                     = null
    var imageButton        : ImageButton?              = null
    var brightnessProgress : ProgressBar?              = null
    var bufferingBar       : ProgressBar?              = null
    var bufferProgress     : Float                     = 0.3f
    var prevEpisodeButton  : View?                     = null
    var nextEpisodeButton  : View?                     = null
    var autoNextCountdownView: View?                   = null
    /**
     * Holds the active player; it is null until a player is created and assigned.
     */
    var exoPlayer          : androidx.media3.exoplayer.ExoPlayer? = null
    var currentUrl         : String?                   = null
    var currentTitle       : String                    = ""
    var seasons            : List<SeasonItem>          = emptyList()
    /**
     * Index of the playing episode within seasons[retryCount2].episodes, starting at 0.
     */
    var currentItemIndex   : Int                       = 0
    /**
     * Copy of retryCount2, refreshed after every next or previous episode step.
     */
    var lastSeasonIndex    : Int                       = 0
    var retryCount         : Int                          = 0
    /**
     * Set to true before an episode switch starts, so other code can tell a switch from a normal
     * end of playback.
     */
    var episodeChanging    : Boolean                      = false
    /**
     * Index into seasons of the season now playing; the episode navigation methods advance or step
     * it back.
     */
    var retryCount2        : Int                          = 0
    var seasonSpinner      : Spinner?                     = null
    var subtitleOffsetView : TextView?                    = null
    var playbackRate       : Float                        = 1.0f
    var controlsShown      : Boolean                      = false
    var isSeries           : Boolean                      = false
    var drawerLayout       : DrawerLayout?                  = null
    /**
     * Read by updateTimeLabels, which formats it for the time and subtitle offset labels.
     */
    var currentPositionMs  : Int                        = 0
    var pendingSeekMs      : Int                        = 0

    // ─────────────────────────────────────────────────────────────────────────

    fun hideSystemBars() {
        // API 30 and later use WindowInsetsController; older releases fall back to the deprecated
        // systemUiVisibility flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            androidx.window.layout.a_2.j(window)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.systemBars())
                androidx.window.layout.a_2.k(controller)
            }
        } else {
            // The LAYOUT_* flags keep content laid out as if the bars were already hidden, so it
            // does not jump when they toggle. IMMERSIVE_STICKY lets a swipe show the bars briefly
            // before they hide again.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }

    fun addExternalSubtitle() {
        // With no content id there is no preference key to look up, so nothing is added.
        val contentId = getCurrentContentId() ?: return
        val prefs = applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        val extUrl = prefs.getString("vod_ext_sub_url_$contentId", "") ?: ""
        if (extUrl.isBlank()) return

        // Guesses the cached file's extension from the stored URL. When the guessed file is
        // absent, the other extension is tried next.
        val isVtt = extUrl.contains(".vtt", ignoreCase = true)
        var file = getExtSubFile(contentId, isVtt)
        if (!file.exists()) file = getExtSubFile(contentId, !isVtt)
        // Files shorter than 10 bytes are treated as unusable and skipped.
        if (!file.exists() || file.length() < 10) return

        val cleaned = subtitleTracks.toMutableList()
        // Drops any earlier "External" entry, so calling this again replaces the track instead of
        // adding a duplicate.
        cleaned.removeAll { it.label.startsWith("External") }
        subtitleTracks = cleaned

        var offset = applicationContext
            .getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
            .getInt("vod_ext_sub_offset_$contentId", 0)

        // The label shows the URL without its scheme, cut to 40 characters, plus the offset when
        // it is not zero.
        val shortUrl = extUrl.removePrefix("https://").removePrefix("http://").take(40)
        val label = if (offset != 0)
            "External: $shortUrl (${formatOffsetSeconds(offset.toLong())})"
        else
            "External: $shortUrl"
        subtitleTracks = subtitleTracks + listOf(SubtitleEntry(label, "file://${file.absolutePath}"))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Auto-Next / Episode Navigation
    // ─────────────────────────────────────────────────────────────────────────
    fun playEpisode(ep: EpisodeItem) {
        // split always returns at least one element, so the title extra, if present, yields its
        // part before " - S". For example, "Show - S2 E5" gives "Show". The currentTitle fallbacks
        // apply only when the extra is missing.
        val baseName = intent.getStringExtra("vod_title")
            ?.split(" - S")?.get(0)
            ?: currentTitle.split(" - S").getOrNull(0)
            ?: currentTitle
        val currentSeason = seasons.getOrNull(retryCount2)
        // Falls back to season 1 in the label when retryCount2 is outside seasons.
        currentTitle = "$baseName - S${currentSeason?.number ?: 1} E${ep.number}"
        titleText?.text = currentTitle
        // Clears the previous stream URL so stale state does not carry over while the new episode
        // loads.
        currentUrl = null

        // Offline playback loads the episode straight away with skipAd = true. Online playback
        // first shows an interstitial, and its callback then loads with skipAd = false.
        if (intent.getBooleanExtra("extra_offline", false)) {
            lifecycleScope.launch {
                DownloadCoroutine(this@VodPlayerActivity, ep, null, skipAd = true)
            }
        } else {
            AnalyticsHelper.showInterstitial(this) { _ -> DownloadCoroutine(this, ep, null, skipAd = false) }
        }
    }

    fun playNextEpisode() {
        savePlaybackProgress()
        episodeChanging = true
        hideAutoNextOverlay()
        // Returns before touching lastSeasonIndex when the season index is out of range.
        val currentSeason = seasons.getOrNull(retryCount2) ?: return
        val episodes = currentSeason.episodes
        // Moves to the next episode in the same season. After the season's last episode it moves
        // to the first episode of the next season. At the last episode of the last season nothing
        // plays.
        if (currentItemIndex < episodes.size - 1) {
            currentItemIndex++
            playEpisode(episodes[currentItemIndex])
        } else if (retryCount2 < seasons.size - 1) {
            retryCount2++
            currentItemIndex = 0
            val nextSeason = seasons.getOrNull(retryCount2)
            nextSeason?.episodes?.firstOrNull()?.let { playEpisode(it) }
        }
        lastSeasonIndex = retryCount2
    }

    fun playPreviousEpisode() {
        savePlaybackProgress()
        episodeChanging = true
        // Mirror of playNextEpisode. From the first episode of a season it jumps to the last
        // episode of the previous season.
        if (currentItemIndex > 0) {
            currentItemIndex--
            playEpisode(seasons[retryCount2].episodes[currentItemIndex])
        } else if (retryCount2 > 0) {
            retryCount2--
            val prevSeason = seasons[retryCount2]
            if (prevSeason.episodes.isNotEmpty()) {
                currentItemIndex = prevSeason.episodes.size - 1
                playEpisode(prevSeason.episodes[currentItemIndex])
            }
        }
        lastSeasonIndex = retryCount2
    }

    /**
     * Example: with 10 episodes and currentItemIndex 9, the first test fails, and the result is
     * true only if another season follows.
     */
    fun hasMoreEpisodes(): Boolean {
        if (!isSeries || seasons.isEmpty()) return false
        val currentSeason = seasons.getOrNull(retryCount2) ?: return false
        return currentItemIndex < currentSeason.episodes.size - 1
                || retryCount2 < seasons.size - 1
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Subtitle loading: reads local or remote subtitle bytes and decodes them
    // to text.
    // ─────────────────────────────────────────────────────────────────────────
    fun loadSubtitleText(url: String, language: String): String {
        // Everything after "#" is a hint fragment such as "enc=…&lang=…" and is never part of the
        // path or request.
        val source = url.substringBefore("#")
        // An optional "#enc=...&lang=..." fragment carries decoding hints.
        val fragment = url.substringAfter("#", "")
        // A lang hint in the fragment overrides the language argument.
        val encoding = getQueryParam(fragment, "enc")
        val lang = getQueryParam(fragment, "lang") ?: language
        val bytes = when {
            source.startsWith("content://", ignoreCase = true) -> {
                val stream = contentResolver.openInputStream(Uri.parse(source))
                    ?: throw IOException("Cannot read content URI")
                stream.use { it.readBytes() }
            }
            source.startsWith("file://", ignoreCase = true) -> File(source.removePrefix("file://")).readBytes()
            source.startsWith("file:", ignoreCase = true) -> File(source.removePrefix("file:")).readBytes()
            source.startsWith("/") -> File(source).readBytes()
            // Any source that is not content, file, an absolute path or http(s) still goes through
            // downloadBytes.
            !source.startsWith("http://", ignoreCase = true) && !source.startsWith("https://", ignoreCase = true) ->
                downloadBytes(source)
            else -> {
                // For http(s) sources, resolveSubtitleUrl receives the full URL including its
                // fragment. A local copy it returns is read from disk instead of being downloaded.
                var local = resolveSubtitleUrl(url)
                if (local != null) {
                    if (local.startsWith("file://", ignoreCase = true)) {
                        local = local.removePrefix("file://")
                    } else if (local.startsWith("file:", ignoreCase = true)) {
                        local = local.removePrefix("file:")
                    }
                    File(local).readBytes()
                } else {
                    downloadBytes(source)
                }
            }
        }
        return SubtitleCipher.decode(bytes, encoding, lang)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Content ID helper (includes season/episode for series)
    // ─────────────────────────────────────────────────────────────────────────
    fun getCurrentContentId(): String? {
        // Id extras are tried in order: extra_content_id, then movie_url, then vod_url. A blank
        // value counts as missing.
        val base = (intent.getStringExtra("extra_content_id")
            ?: intent.getStringExtra("movie_url")
            ?: intent.getStringExtra("vod_url"))
            ?.takeIf { it.isNotBlank() } ?: return null
        // Series ids get season and episode appended, so each episode keeps its own subtitle URL,
        // offset and files. Example: base "123" at S2 E5 becomes "123_s2e5".
        return if (isSeries) {
            val (se, ep) = getSeasonEpisode()
            "${base}_s${se}e${ep}"
        } else base
    }

    fun getExtSubFile(contentId: String, isVtt: Boolean): File {
        // Even when isVtt is false, a stored URL ending in ".vtt" still gives "vtt". A URL that
        // only contains ".vtt" elsewhere gives "srt" on this branch.
        val ext = if (isVtt) "vtt" else {
            applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                .getString("vod_ext_sub_url_$contentId", "")
                .orEmpty()
                .let { if (it.endsWith(".vtt", ignoreCase = true)) "vtt" else "srt" }
        }
        // The directory is created on first use so callers can write the returned file directly.
        val dir = File(cacheDir, "ext_subs").also { if (!it.exists()) it.mkdirs() }
        return File(dir, "${sanitizeFileName(contentId)}.$ext")
    }

    /** Like [getExtSubFile], but for the raw copy of the subtitle ("_raw" suffix). */
    fun getRawExtSubFile(contentId: String, isVtt: Boolean): File {
        val ext = if (isVtt) "vtt" else {
            applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                .getString("vod_ext_sub_url_$contentId", "")
                .orEmpty()
                .let { if (it.endsWith(".vtt", ignoreCase = true)) "vtt" else "srt" }
        }
        val dir = File(cacheDir, "ext_subs").also { if (!it.exists()) it.mkdirs() }
        return File(dir, "${sanitizeFileName(contentId)}_raw.$ext")
    }

    var samsungLocaleEnglish: Locale? = Locale.ENGLISH


    companion object {
        val PREFIX_REGEX = Regex("""(?i)^(?:provider|source|source name|channel)?\s*(?:provider|source|source name):\s*""")
        val SOURCE_SUFFIX_REGEX = Regex("""(?i)\s+\(\s*(?:provider|source|source name)\s*\)""")
        val TRAILING_NUMBER_REGEX = Regex("""\s+\d+\s*$""")
        val BRACKET_REGEX = Regex("""\s*\[[^\]]*]""")
        val EMPTY_PARENS_REGEX = Regex("""\(\s*\)""")
        /**
         * logger is not used by any code shown here.
         */
        val logger = Regex("ChairManufactory")

        fun updateTimeLabels(activity: VodPlayerActivity, view: TextView?) {
            // The same formatted text is written to the given view and to the activity's subtitle
            // offset label.
            val formatted = formatOffsetSeconds(activity.currentPositionMs.toLong())
            view?.text = formatted
            activity.subtitleOffsetView?.text = formatted
        }

        fun filterSubtitleOptions(activity: VodPlayerActivity, options: List<SubtitleEntry>, query: String): List<SubtitleEntry> {
            // Returns the options reordered by a comparator chain of these checks. No entries are
            // dropped, and a new list is returned.
            val checks = arrayOf(SubtitleFilter(activity, query, 1), FilterRule(15, activity), FilterRule(16, activity), FilterRule(17, activity), FilterRule(18))
            return options.sortedWith(CallbackChain(1, checks))
        }

        fun encryptFileIfPlain(file: File, fileName: String, langCode: String) {
            try {
                val content = file.readBytes()
                // Content already in decoded form is left untouched. Otherwise the file is
                // rewritten as UTF-8 text using fileName as the encoding argument to decode.
                if (SubtitleCipher.isDecoded(content)) return
                file.writeText(SubtitleCipher.decode(content, fileName, langCode), Charsets.UTF_8)
            } catch (_: Exception) {}
        }

        fun decodeConfigValue(country: String): String {
            // Regexes run from the inside out: the "source:" prefix, then the "(source)" suffix,
            // then a trailing number, then bracketed tags, and finally trim. Example: "Source:
            // English [HD] 2" becomes "English [HD]", then "English". Because the number is
            // removed before the brackets, a number left in front of a bracket survives.
            return formatLanguageName(BRACKET_REGEX.replace(TRAILING_NUMBER_REGEX.replace(SOURCE_SUFFIX_REGEX.replace(PREFIX_REGEX.replace(country, ""), ""), ""), "").trim())
        }

        fun resolveLanguageCode(resolve: LanguageInfo): String {
            val langLower = (resolve.code?.lowercase(Locale.ROOT) ?: "").trim()
            // An explicit code wins unless it maps to "en". An "en" code or an unmapped code falls
            // through to the name keywords, so code "en" with name "VOSTFR" gives "fr".
            toIsoLanguageCode(langLower)?.let { if (it != "en") return it }
            val countryLower = resolve.name.lowercase(Locale.ROOT)
            // Substring tests run in order and the first match wins, so a name holding several
            // language words takes the earliest one listed.
            return when {
                countryLower.contains("arabic") || countryLower.contains("arabe") -> "ar"
                countryLower.contains("french") || countryLower.contains("vf") || countryLower.contains("vostfr") || countryLower.contains("francais") -> "fr"
                countryLower.contains("spanish") || countryLower.contains("espanol") || countryLower.contains("latino") || countryLower.contains("castellano") -> "es"
                countryLower.contains("german") || countryLower.contains("deutsch") -> "de"
                countryLower.contains("italian") || countryLower.contains("italiano") -> "it"
                countryLower.contains("portuguese") || countryLower.contains("dublado") -> "pt"
                countryLower.contains("russian") -> "ru"
                countryLower.contains("turkish") -> "tr"
                countryLower.contains("hindi") -> "hi"
                countryLower.contains("chinese") -> "zh"
                countryLower.contains("japanese") -> "ja"
                countryLower.contains("korean") -> "ko"
                else -> toIsoLanguageCode(resolve.name.substringBefore("-").trim())
            }
        }

        fun getQueryParam(rawQuery: String, key: String): String? {
            // Splits on "&" and then on the first "=" only, so values may contain "=". Keys
            // without "=" are skipped. Example: "enc=utf-8&lang=ar" with key "lang" gives "ar". A
            // decode failure gives null instead of throwing.
            return if (rawQuery.isBlank()) null
            else rawQuery.split("&").map { it.split("=", limit = 2) }.firstOrNull { it[0] == key && it.size > 1 }?.get(1)?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
        }

        @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
        fun downloadBytes(url: String): ByteArray {
            // Initialising with a null KeyStore loads the platform's default trusted certificates,
            // and the first X509TrustManager is used for both the TLS context and the client.
            val trustManagers: Array<TrustManager> = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers
            val x509Trust = trustManagers.filterIsInstance<X509TrustManager>().first()
            val sslCtx   = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(x509Trust), SecureRandom()) }
            val builder  = u9.h0_2().apply {
                e(sslCtx.socketFactory, x509Trust)
                c(HeaderInterceptor(1))
                a(15L)
                d(20L)
                h = true; i = true; f = true
            }
            val client   = u9.i0_2(builder)
            val request = u9.k0_2().apply {
                // Sends a desktop browser User-Agent with each request.
                f(url); c("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            }.b()
            // A missing response body becomes an IOException carrying the URL.
            val raw  = client.a(request).e().v?.bytes()
                ?: throw IOException("Empty body from $url")
            // The bytes 0x1f 0x8b are the gzip magic number. Bodies that still start with them are
            // unpacked here, and anything else is returned as received.
            return if (raw.size >= 2 && raw[0] == 0x1f.toByte() && raw[1] == 0x8b.toByte())
                GZIPInputStream(ByteArrayInputStream(raw)).use { it.readBytes() }
            else raw
        }

        fun applyLtrRecursively(view: View) {
            // Only the first matching branch runs. Both a time bar and a text view get their
            // settings before any children are visited.
            when (view) {
                is DefaultTimeBar -> {
                    // Each arrow-key press on the time bar seeks 10 seconds.
                    view.setKeyTimeIncrement(10_000L)
                    view.invalidate()
                    view.requestLayout()
                }
                is TextView -> {
                    view.textLocale     = Locale.ENGLISH
                    view.layoutDirection = View.LAYOUT_DIRECTION_LTR
                    view.textDirection  = View.TEXT_DIRECTION_LTR
                }
            }
            // Walks the whole tree depth-first, so every nested TextView and time bar below the
            // given root is adjusted.
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) applyLtrRecursively(view.getChildAt(i))
            }
        }
    }
}
