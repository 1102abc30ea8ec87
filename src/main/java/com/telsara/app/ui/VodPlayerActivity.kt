/*
 * Holds the state of a video player screen, plus a set of helpers that touch no activity fields.
 * The helpers tidy source and subtitle labels, map language names and codes, and sort streams by
 * resolution, provider and language. The companion's regexes are compiled once and shared by every
 * call. The instance fields hold view references, gesture progress, the player and its media item,
 * chosen track indices and running coroutine jobs. Two synchronized sets record URLs that were
 * tried or failed, and each single call on them is synchronized.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.providers.TvType
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.Job

/**
 * Opting in to media3's unstable marker lets this class use ExoPlayer and PlayerView members that
 * carry it without a compile error.
 */
@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    companion object {
        // Provider prefixes such as "os - " or "vidsrc: " in subtitle labels
        @JvmField
        val SOURCE_PREFIX_REGEX = Regex(
            "^(?:os|vidsrc|animex|moviebox|opensubs|opensubtitles)\\s*[-:]\\s*",
            RegexOption.IGNORE_CASE
        )

        /**
         * Removes a whitespace-led provider tag in parentheses anywhere in a label, so "English
         * (OpenSubs)" becomes "English".
         */
        @JvmField
        val SOURCE_SUFFIX_REGEX = Regex(
            "\\s*\\((?:MovieBox|OpenSubs|OpenSubtitles|VidSrc|MultiSource|AnimeX)\\)",
            RegexOption.IGNORE_CASE
        )

        /**
         * Strips a trailing counter, so "english 2" becomes "english". toIsoLanguageCode runs it
         * after the prefix is gone.
         */
        @JvmField
        val TRAILING_NUMBER_REGEX = Regex("\\s*\\d+$")

        /**
         * Non-greedy, so each parenthesized group is removed on its own. "a (x) b (y)" becomes "a
         * b" rather than "a".
         */
        @JvmField
        val PARENTHESES_REGEX = Regex("\\s*\\(.*?\\)")

        /**
         * Non-greedy, and it takes no leading whitespace, so a space before the bracket stays
         * until a later trim or space collapse.
         */
        @JvmField
        val BRACKETS_REGEX = Regex("\\[.*?\\]")

        // Hoster tags in source labels
        @JvmField
        val HOST_TAG_REGEX = Regex(
            "\\[?\\b(?:fls|hubcloud|pixeldrain|gamerxyt|hubdrive|fastcloud)\\b\\]?",
            RegexOption.IGNORE_CASE
        )

        /**
         * Cleans up brackets left empty after HOST_TAG_REGEX removes the tag they held.
         */
        @JvmField
        val EMPTY_BRACKETS_REGEX = Regex("\\[\\s*\\]")

        @JvmField
        val EMPTY_PARENTHESES_REGEX = Regex("\\(\\s*\\)")

        /**
         * Collapses runs of two or more whitespace characters left behind by the removals above.
         */
        @JvmField
        val MULTI_SPACE_REGEX = Regex("\\s{2,}")

        /**
         * Captures a trailing number in group 1, separated by at least one space. "Source 3"
         * yields "3".
         */
        @JvmField
        val TRAILING_NUMBER_GROUP_REGEX = Regex("\\s+(\\d+)$")

        /**
         * Every character outside letters, digits, dot, underscore and hyphen matches, so a
         * replace turns a label into a plain file name.
         */
        @JvmField
        val UNSAFE_FILENAME_CHARS_REGEX = Regex("[^a-zA-Z0-9._-]")

        // SRT/VTT cue timing line: "[hh:]mm:ss,mmm --> [hh:]mm:ss,mmm"
        @JvmField
        val SUBTITLE_TIMESTAMP_REGEX = Regex(
            "(?:(\\d{1,2}):)?(\\d{2}):(\\d{2})[,\\.](\\d{3})\\s*-->\\s*(?:(\\d{1,2}):)?(\\d{2}):(\\d{2})[,\\.](\\d{3})"
        )

        /**
         * Signed seconds with one decimal: 1500 gives "+1.5 s" and -200 gives "-0.2 s". Because no
         * locale is passed, the decimal mark follows the device's default format locale.
         */
        @JvmStatic
        fun formatOffset(offsetMs: Long): String {
            return String.format("%+.1f s", offsetMs / 1000.0)
        }

        // Maps ISO 639-1/639-2 codes to lowercase English language names
        @JvmStatic
        fun languageName(code: String): String {
            // Explicit cases win over the Locale lookup, so the two- and three-letter forms of
            // each listed language give one fixed English name.
            when (code.lowercase(Locale.ROOT)) {
                "ar", "ara" -> return "arabic"
                "da", "dan" -> return "danish"
                "de", "deu", "ger" -> return "german"
                "el", "ell", "gre" -> return "greek"
                "en", "eng" -> return "english"
                "es", "spa" -> return "spanish"
                "fa", "fas", "per" -> return "persian"
                "fi", "fin" -> return "finnish"
                "fr", "fra", "fre" -> return "french"
                "he", "heb" -> return "hebrew"
                "hi", "hin" -> return "hindi"
                "id", "ind" -> return "indonesian"
                "it", "ita" -> return "italian"
                "ja", "jpn" -> return "japanese"
                "ko", "kor" -> return "korean"
                "nl", "dut", "nld" -> return "dutch"
                "no", "nor" -> return "norwegian"
                "pl", "pol" -> return "polish"
                "pt", "por" -> return "portuguese"
                "ru", "rus" -> return "russian"
                "sv", "swe" -> return "swedish"
                "th", "tha" -> return "thai"
                "tr", "tur" -> return "turkish"
                "vi", "vie" -> return "vietnamese"
                "zh", "chi", "zho" -> return "chinese"
            }
            // For any other code the JDK's display language is used, in the device's display
            // locale, lowercased. If that lookup throws, the code itself is returned, lowercased.
            return try {
                Locale(code).displayLanguage.lowercase(Locale.ROOT)
            } catch (e: Exception) {
                code.lowercase(Locale.ROOT)
            }
        }

        @JvmStatic
        fun isUhd(stream: StreamInfo): Boolean {
            // A stream counts as UHD at 2160 or higher. A lower figure still passes if the title
            // holds "2160", "uhd" or "4k". Example: quality 1080 with title "Movie 4K" returns
            // true.
            if (stream.quality!! < 2160) {
                val title = stream.title.lowercase(Locale.ROOT)
                if (!title.contains("2160") && !title.contains("uhd") && !title.contains("4k")) {
                    val url = stream.url.lowercase(Locale.ROOT)
                    // The URL checks need "4k" between slashes, underscores, hyphens or dots, so a
                    // plain "4k" inside a longer word does not match. "2160" alone already covers
                    // "2160p".
                    if (!url.contains("2160p") && !url.contains("2160") && !url.contains("/4k/")
                        && !url.contains("_4k_") && !url.contains("-4k-") && !url.contains(".4k.")
                    ) {
                        return false
                    }
                }
            }
            return true
        }

        @JvmStatic
        fun isMovieBoxSource(stream: StreamInfo): Boolean {
            // A missing provider becomes "", which matches none of the provider tests, so the
            // title and URL checks decide.
            val provider = stream.provider?.lowercase(Locale.ROOT) ?: ""
            if (!provider.contains("directmoviebox") && !provider.contains("moviebox") && provider != "dmb") {
                val title = stream.title.lowercase(Locale.ROOT)
                if (!title.contains("(moviebox)")) {
                    val url = stream.url.lowercase(Locale.ROOT)
                    // Any ".mpd" URL counts here, so every DASH manifest stream is classed as this
                    // provider.
                    if (!url.contains(".mpd") && !url.contains("aoneroom.com") && !url.contains("wefeed")) {
                        return false
                    }
                }
            }
            return true
        }

        @JvmStatic
        fun isOriginalOrEnglish(stream: StreamInfo): Boolean {
            val title = stream.title.lowercase(Locale.ROOT)
            val language = stream.language?.lowercase(Locale.ROOT) ?: ""
            // A blank or missing language counts as original. With the operator precedence, the
            // last line is (isMovieBoxSource && not foreign against English). Any language or
            // title match returns true before it.
            return language == "original" || language == "en" || language == "english" || language.isBlank()
                    || title.contains("original") || title.contains("english") || title.contains("multi")
                    || isMovieBoxSource(stream) && !isForeignLanguage(stream, "default")
        }

        @JvmStatic
        fun isForeignLanguage(stream: StreamInfo, preferredLanguage: String): Boolean {
            // When no code can be resolved the stream is never foreign. Only a resolved code that
            // is neither "en", "original" nor the preferred code counts.
            val code = resolveLanguageCode(stream)
            if (code != null) {
                // "default" and blank both mean English. Example: code "fr" with "default" returns
                // true, and with preferred "FR" it returns false after lowercasing.
                val preferred = if (preferredLanguage != "default" && !preferredLanguage.isBlank()) {
                    preferredLanguage.lowercase(Locale.ROOT)
                } else {
                    "en"
                }
                if (code != "en" && code != "original" && code != preferred) {
                    return true
                }
            }
            return false
        }

        // Rejects HTML pages, non-TTML XML and JSON error bodies served instead of subtitles
        @JvmStatic
        fun looksLikeSubtitle(content: String): Boolean {
            // The length is tested before trimming, so whitespace padding counts toward the ten
            // characters.
            if (content.length >= 10) {
                val trimmed = content.trim()
                // The DOCTYPE, html and xml tests ignore case. XML passes only when it contains
                // "<tt", so TTML is kept. JSON is rejected only when it mentions "error", so other
                // JSON passes.
                if (!trimmed.startsWith("<!DOCTYPE", true) && !trimmed.startsWith("<html", true)
                    && (!trimmed.startsWith("<?xml", true) || trimmed.contains("<tt", true))
                    && (!trimmed.startsWith("{") || !trimmed.contains("\"error\""))
                ) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun isValidSubtitleFile(file: File): Boolean {
            // The file must exist and hold at least 10 bytes before any read.
            if (file.exists() && file.length() >= 10L) {
                try {
                    // One read of at most 256 characters is enough, since looksLikeSubtitle only
                    // inspects the opening text. use closes the stream even if the read throws.
                    val head = BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8), 8192).use { reader ->
                        val buffer = CharArray(256)
                        val read = reader.read(buffer)
                        if (read > 0) String(buffer, 0, read) else ""
                    }
                    return looksLikeSubtitle(head)
                } catch (e: Exception) {
                    // An unreadable file counts as invalid
                }
            }
            return false
        }

        // Normalizes a language name or code from a subtitle label to an ISO 639-1 code
        @JvmStatic
        fun toIsoLanguageCode(label: String): String? {
            // The order matters: the prefix goes first because it is anchored at the start, and
            // the number goes before parentheses. Example: "OS - English 2" becomes "english 2",
            // then "english", then "en".
            val lower = label.lowercase(Locale.ROOT)
            val withoutPrefix = SOURCE_PREFIX_REGEX.replace(lower, "")
            val withoutNumber = TRAILING_NUMBER_REGEX.replace(withoutPrefix, "")
            val withoutParentheses = PARENTHESES_REGEX.replace(withoutNumber, "")
            // Brackets go last, then trim. "Spanish (Latin) [SDH]" becomes "spanish [sdh]", then
            // "spanish", then "es". Unlisted names return null.
            return when (BRACKETS_REGEX.replace(withoutParentheses, "").trim()) {
                "spanish", "es", "spa" -> "es"
                "swedish", "sv", "swe" -> "sv"
                "english", "en", "eng" -> "en"
                "arabic", "ar", "ara" -> "ar"
                "danish", "da", "dan" -> "da"
                "french", "fr", "fra", "fre" -> "fr"
                "german", "de", "deu", "ger" -> "de"
                "hebrew", "he", "heb" -> "he"
                "korean", "ko", "kor" -> "ko"
                "polish", "pl", "pol" -> "pl"
                "turkish", "tr", "tur" -> "tr"
                "slovak", "sk", "slk", "slo" -> "sk"
                "telugu", "te", "tel" -> "te"
                "finnish", "fi", "fin" -> "fi"
                "japanese", "ja", "jpn" -> "ja"
                "persian", "farsi", "fa", "fas", "per" -> "fa"
                "romanian", "ro", "ron", "rum" -> "ro"
                "bengali", "bn", "ben" -> "bn"
                "bulgarian", "bg", "bul" -> "bg"
                "czech", "cs", "ces", "cze" -> "cs"
                "greek", "el", "ell", "gre" -> "el"
                "hindi", "hi", "hin" -> "hi"
                "croatian", "hr", "hrv" -> "hr"
                "hungarian", "hu", "hun" -> "hu"
                "indonesian", "id", "ind" -> "id"
                "italian", "it", "ita" -> "it"
                "malayalam", "ml", "mal" -> "ml"
                "malay", "ms", "may", "msa" -> "ms"
                "dutch", "nl", "dut", "nld" -> "nl"
                "norwegian", "no", "nor" -> "no"
                "portuguese", "pt", "por" -> "pt"
                "russian", "ru", "rus" -> "ru"
                "serbian", "sr", "srp" -> "sr"
                "tamil", "ta", "tam" -> "ta"
                "thai", "th", "tha" -> "th"
                "ukrainian", "uk", "ukr" -> "uk"
                "urdu", "ur", "urd" -> "ur"
                "vietnamese", "vi", "vie" -> "vi"
                "chinese", "zh", "chi", "zho" -> "zh"
                else -> null
            }
        }
    }

    /**
     * Touch-gesture tracking. It records the start X, a gesture kind and the value when the
     * gesture began.
     */
    var gestureActive = false
    var gestureStartX = 0f
    var gestureType = 0
    var gestureStartValue = 0f

    var brightnessOverlay: View? = null
    var brightnessProgress: ProgressBar? = null
    var volumeOverlay: View? = null
    var volumeProgress: ProgressBar? = null
    var seekOverlay: View? = null
    var seekProgress: ProgressBar? = null
    var controlsOverlay: View? = null
    var lockButton: View? = null
    var hideControlsTimer: CountDownTimer? = null
    /**
     * Controls hide after 10 seconds without interaction.
     */
    val hideControlsDelayMs = 10000L

    var playPauseButton: View? = null
    var rewindButton: View? = null
    var forwardButton: View? = null
    var nextEpisodeButton: View? = null
    var subtitleButton: View? = null
    var audioButton: View? = null
    var titleText: TextView? = null
    var qualityButton: View? = null
    var resizeButton: View? = null
    var fullscreenButton: ImageButton? = null

    /**
     * -1 means no season or episode is selected yet.
     */
    var currentSeasonIndex = -1
    var currentEpisodeIndex = -1

    var exoPlayer: ExoPlayer? = null
    var streamUrl: String? = null
    var mediaItem: MediaItem? = null

    /**
     * Both lazies defer their value until first access, which happens after construction.
     */
    val settingsLazy: Lazy<Any?> = lazy(LazyValueFactory(this, 0))
    val subtitleDirLazy: Lazy<Any?> = lazy(LazyValueFactory(this, 1))

    var currentTitle = ""
    var subtitleOptions: Any = emptyList<Any?>()
    var currentItem: PlaybackItem? = null
    var currentSourceIndex = 0

    var sourcesDialog: Dialog? = null
    var sourcesAdapter: SourcesAdapter? = null
    var subtitlesAdapter: SubtitlesAdapter? = null
    var subtitleDialog: Dialog? = null
    var audioDialog: Dialog? = null
    var loadJob: Job? = null
    var subtitleJob: Job? = null
    var subtitleText: TextView? = null
    var controlsVisible = false
    var controlsLocked = false

    var drawerLayout: DrawerLayout? = null
    var playerView: PlayerView? = null
    var tvType: TvType? = null
    var loadingProgress: ProgressBar? = null
    var errorText: TextView? = null
    var streamSources: List<Any?> = emptyList()
    var retryCount = 0
    var channelListView: RecyclerView? = null
    var seekStepSeconds = 0
    var selectedTabText: TextView? = null
    var selectedPanelTab = 0
    var seasonSpinner: Spinner? = null
    var playerConfig: c7.g_2? = null
    var season = 1
    var episode = 1
    var searchEditText: EditText? = null

    var locale: Locale = Locale.getDefault()

    /**
     * Registering as a field initializer runs during construction. The Activity Result API
     * requires registration before the activity is started.
     */
    val activityResultLauncher = registerForActivityResult(androidx.fragment.app.x0_2(1), ResultCallback(this, 1))

    /**
     * Bound to the main looper, so anything posted here, such as controlsRunnable, runs on the UI
     * thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val controlsRunnable = ActivityRunnable(this, 2)

    var subtitleEntries: List<Any?> = emptyList()
    var subtitleEntryCount = 0
    /**
     * -1 marks that no video, audio or text track is chosen.
     */
    var selectedVideoTrack = -1
    var selectedAudioTrack = -1
    var selectedTextTrack = -1
    var resumePositionMs: Long? = null

    /**
     * LinkedHashSet keeps URLs in insertion order. The wrapper synchronizes single calls, but
     * iterating still needs a manual synchronized block on the set.
     */
    val failedUrls: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    val triedUrls: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

    var sourceMetadata: d7.m_2? = null
    var playbackStarted = false
    var isBuffering = false
    var subtitlesLoaded = false
    var autoNextPending = false
    var retryInProgress = false
    var currentToast: Toast? = null
    var subtitleOffsetStep = 0
    var progressJob: Job? = null
}
