/*
 * Holds the state of a video player screen, plus a set of helpers that touch no activity fields.
 * The helpers tidy source and subtitle labels, map language names and codes, and sort streams by
 * resolution, provider and language. The companion's regexes are compiled once and shared by every
 * call. The instance fields hold view references, gesture progress, the player and its media item,
 * chosen track indices and running coroutine jobs. Two synchronized sets record URLs that were
 * tried or failed, and each single call on them is synchronized.
 */
package com.telsara.app.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telsara.app.MyApplication
import com.telsara.app.R
import com.telsara.app.providers.DirectMovieBoxProvider
import com.telsara.app.providers.Episode
import com.telsara.app.providers.TvType
import app.db.tasks.ContentRepository
import app.live.ApiInterceptor
import com.telsara.app.providers.extractors.OpenSubtitlesExtractor
import com.telsara.app.util.AnalyticsHelper
import com.telsara.app.util.FormFactor
import app.data.download.DownloadedItem
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.net.URLDecoder
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import locale.LocaleWrapper
import okhttp3.OkHttpClient
import org.json.JSONObject
import playback.PlaybackState
import subtitles.SubtitlePrefs
import app.playlist.SubtitleDecoder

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

        /**
         * Milliseconds as "HH:MM:SS", the form the position and duration prompts split back into
         * three parts: 3723000 gives "01:02:03".
         */
        @JvmStatic
        fun formatMsToHHMMSS(ms: Long): String {
            val totalSeconds = ms / 1000
            return String.format(Locale.ROOT, "%02d:%02d:%02d", totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60)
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
        fun isUhd(stream: VodSource): Boolean {
            // A stream counts as UHD at 2160 or higher. A lower figure still passes if the title
            // holds "2160", "uhd" or "4k". Example: quality 1080 with title "Movie 4K" returns
            // true.
            if (stream.quality!! < 2160) {
                val title = stream.name.lowercase(Locale.ROOT)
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
        fun isMovieBoxSource(stream: VodSource): Boolean {
            // A missing provider becomes "", which matches none of the provider tests, so the
            // title and URL checks decide.
            val provider = stream.provider?.lowercase(Locale.ROOT) ?: ""
            if (!provider.contains("directmoviebox") && !provider.contains("moviebox") && provider != "dmb") {
                val title = stream.name.lowercase(Locale.ROOT)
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
        fun isOriginalOrEnglish(stream: VodSource): Boolean {
            val title = stream.name.lowercase(Locale.ROOT)
            val language = stream.lang?.lowercase(Locale.ROOT) ?: ""
            // A blank or missing language counts as original. With the operator precedence, the
            // last line is (isMovieBoxSource && not foreign against English). Any language or
            // title match returns true before it.
            return language == "original" || language == "en" || language == "english" || language.isBlank()
                    || title.contains("original") || title.contains("english") || title.contains("multi")
                    || isMovieBoxSource(stream) && !isForeignLanguage(stream, "default")
        }

        @JvmStatic
        fun isForeignLanguage(stream: VodSource, preferredLanguage: String): Boolean {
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
        // Patterns used to clean up track labels and file names
        /**
         * Reading any of these before it is assigned throws UninitializedPropertyAccessException.
         * formatLanguageName reads the first four and sanitizeFileName reads the last.
         */
        val TRAILING_PAREN_NUMBER_REGEX = Regex("""\s*\((\d+)\)\s*$""")
        /**
         * Decides whether a subtitle entry fits the chosen language. It tries, in order, the
         * mapped ISO code of its label, the lowercased display name, and then fixed per-language
         * keywords. For example, with code "fr" a label containing "vostfr" matches through the
         * keyword table.
         */
        @JvmStatic
        fun matchesLanguageTrack(
            mapped: VodSubtitle,
            selectedCode: String,
            displayName: String,
        ): Boolean {
            // "off" or a blank code means no language is chosen, so nothing can match.
            if (selectedCode == "off" || selectedCode.isBlank()) return false

            val sub = mapped.name.lowercase()
            val mappedCode = toIsoLanguageCode(mapped.name)?.lowercase().orEmpty()
            val code = selectedCode.lowercase()
            val name = displayName.lowercase()

            // A label with no mapped code gives an empty string here, which never equals or starts
            // with a non-blank code.
            if (mappedCode == code) return true
            if (mappedCode.startsWith(code)) return true
            // An empty displayName is contained in every label, so it makes this check succeed for
            // any entry.
            if (sub.contains(name)) return true

            return when (code) {
                "en" ->
                    sub.contains("english")
                "ar" ->
                    sub.contains("arabic") || sub.contains("arabe")
                "fr" ->
                    sub.contains("french") ||
                        sub.contains("francais") ||
                        sub.contains("vf") ||
                        sub.contains("vostfr")
                "es" ->
                    sub.contains("spanish") ||
                        sub.contains("espanol") ||
                        sub.contains("latino") ||
                        sub.contains("castellano")
                "de" ->
                    sub.contains("german") || sub.contains("deutsch")
                "it" ->
                    sub.contains("italian") || sub.contains("italiano")
                "pt" ->
                    sub.contains("portuguese") || sub.contains("dublado")
                "ru" ->
                    sub.contains("russian")
                "tr" ->
                    sub.contains("turkish")
                "zh" ->
                    sub.contains("chinese")
                "hi" ->
                    sub.contains("hindi")
                else ->
                    false
            }
        }

        /**
         * Decides whether an audio or video stream fits the chosen language. It checks the
         * resolved code, then the stream's language tag, then a code taken from the label, then
         * the display name, and finally the keyword table. Unlike the subtitle version, "en" also
         * accepts labels that say "original".
         */
        @JvmStatic
        fun matchesLanguage(
            s: VodSource,
            selectedCode: String,
        ): Boolean {
            if (selectedCode.isBlank() || selectedCode == "off") return false
            val code = selectedCode.lowercase()
            val lang = s.lang?.lowercase().orEmpty()
            val name = s.name.lowercase()
            val displayName = languageName(code)
            val resolvedTarget = resolveLanguageCode(s)

            // The result of resolveLanguageCode wins outright when it equals the code; null falls
            // through to the label-based checks.
            if (resolvedTarget != null && resolvedTarget == code) return true

            // The text before the first dash is tried first, so "english - 5.1" gives the code for
            // "english". The whole label is tried only when that part has no code.
            val derived =
                toIsoLanguageCode(
                    name
                        .substringBefore("-")
                        .trim()
                )
                    ?: toIsoLanguageCode(name)

            // The prefix test lets a three-letter tag such as "eng" match the code "en".
            if (lang == code || lang.startsWith(code)) return true
            if (derived == code) return true

            if (name.contains(displayName)) return true

            return when (code) {
                "en" -> name.contains("english") || name.contains("original")
                "ar" -> name.contains("arabic") || name.contains("arabe")
                "fr" -> name.contains("french") || name.contains("francais") || name.contains("vf")
                "es" ->
                    name.contains("spanish") ||
                        name.contains("espanol") ||
                        name.contains("latino") ||
                        name.contains("castellano")
                "de" -> name.contains("german") || name.contains("deutsch")
                "it" -> name.contains("italian") || name.contains("italiano")
                "pt" -> name.contains("portuguese") || name.contains("dublado")
                "ru" -> name.contains("russian")
                "tr" -> name.contains("turkish")
                "zh" -> name.contains("chinese")
                "hi" -> name.contains("hindi")
                else -> false
            }
        }

        /**
         * Turns a raw track label into a readable language name. It strips prefixes, source
         * suffixes and bracketed text, then sets aside a trailing parenthesised number, maps known
         * names and codes to one English name, and puts the number back after a space.
         */
        @JvmStatic
        fun formatLanguageName(raw: String): String {
            var lang = raw.trim()
            // Labels for external tracks are returned trimmed but otherwise unchanged.
            if (lang.startsWith("External", ignoreCase = true)) return lang

            lang = PREFIX_REGEX.replace(lang, "")
            lang = SOURCE_SUFFIX_REGEX.replace(lang, "")
            lang = BRACKET_REGEX.replace(lang, "").trim()

            val trailingNum = TRAILING_PAREN_NUMBER_REGEX.find(lang)
            // Group 1 of the trailing-number pattern is kept, so if it captures 2 the final label
            // reads like "English 2".
            val suffix = if (trailingNum != null) " ${trailingNum.groups[1]?.value.orEmpty()}" else ""

            lang =
                TRAILING_PAREN_NUMBER_REGEX
                    .replace(lang, "")
                    .trim()

            // Full names, two-letter codes and three-letter codes all map to the same name, for
            // example "ger", "deu" and "de" all give "German".
            lang =
                when (lang.lowercase()) {
                    "azerbaijani", "az", "aze" -> "Azerbaijani"
                    "arabic", "ar", "ara" -> "Arabic"
                    "bulgarian", "bg", "bul" -> "Bulgarian"
                    "bengali", "bn", "ben" -> "Bengali"
                    "czech", "cs", "ces", "cze" -> "Czech"
                    "danish", "da", "dan" -> "Danish"
                    "dutch", "nl", "nld", "dut" -> "Dutch"
                    "english", "en", "eng" -> "English"
                    "french", "fr", "fra", "fre" -> "French"
                    "greek", "el", "ell", "gre" -> "Greek"
                    "german", "de", "deu", "ger" -> "German"
                    "hindi", "hi", "hin" -> "Hindi"
                    "croatian", "hr", "hrv" -> "Croatian"
                    "hungarian", "hu", "hun" -> "Hungarian"
                    "indonesian", "id", "ind" -> "Indonesian"
                    "italian", "it", "ita" -> "Italian"
                    "japanese", "ja", "jpn" -> "Japanese"
                    "korean", "ko", "kor" -> "Korean"
                    "kurdish", "ku", "kur" -> "Kurdish"
                    "malay", "ms", "msa", "may" -> "Malay"
                    "norwegian", "no", "nor" -> "Norwegian"
                    "persian", "fa", "fas", "per" -> "Persian"
                    "polish", "pl", "pol" -> "Polish"
                    "portuguese", "pt", "por" -> "Portuguese"
                    "romanian", "ro", "ron", "rum" -> "Romanian"
                    "russian", "ru", "rus" -> "Russian"
                    "spanish", "es", "spa" -> "Spanish"
                    "serbian", "sr", "srp" -> "Serbian"
                    "swedish", "sv", "swe" -> "Swedish"
                    "tamil", "ta", "tam" -> "Tamil"
                    "thai", "th", "tha" -> "Thai"
                    "turkish", "tr", "tur" -> "Turkish"
                    "ukrainian", "uk", "ukr" -> "Ukrainian"
                    "urdu", "ur", "urd" -> "Urdu"
                    "vietnamese", "vi", "vie" -> "Vietnamese"
                    "chinese", "zh", "zho", "chi" -> "Chinese"
                    "farsi" -> "Persian"
                    "georgian", "ka", "kat", "geo" -> "Georgian"
                    "hebrew", "he", "heb" -> "Hebrew"
                    "malayalam", "ml", "mal" -> "Malayalam"
                    "finnish", "fi", "fin" -> "Finnish"
                    "telugu", "te", "tel" -> "Telugu"
                    "slovak", "sk", "slk", "slo" -> "Slovak"
                    else ->
                        if (lang.isNotEmpty()) {
                            // Unknown labels only get their first character uppercased with
                            // Locale.ROOT, so "klingon" becomes "Klingon".
                            lang[0].uppercase(Locale.ROOT) + lang.substring(1)
                        } else {
                            lang
                        }
                }

            return lang + suffix
        }

        /**
         * Formats milliseconds as hours, minutes, seconds and milliseconds. For example, 3723456
         * with separator "," gives 01:02:03,456. Hours are padded to at least two digits but are
         * not capped.
         */
        @JvmStatic
        fun formatDuration(
            ms: Int,
            separator: String,
        ): String {
            val hours = ms / 3600000
            val minutes = ms % 3600000 / 60000
            val seconds = ms % 60000 / 1000
            val millis = ms % 1000
            return "%02d:%02d:%02d$separator%03d".format(hours, minutes, seconds, millis)
        }

        /**
         * Returns the selected track of a track type packed as (group index << 16) | track index,
         * or -1 when none is selected.
         */
        @JvmStatic
        fun getSelectedTrackPosition(
            player: ExoPlayer,
            trackType: Int,
        ): Int {
            // Only supported groups of the requested type are counted, so the packed group index
            // refers to this filtered list and not to all player groups.
            val allGroups =
                player.currentTracks.groups.filter {
                    it.type == trackType && it.isSupported
                }
            val params = player.trackSelectionParameters
            // A user override takes priority over the player's own selection. Only the first track
            // index of the first overridden group is used, and an override with no indices is
            // skipped.
            val overriddenGroup =
                allGroups
                    .withIndex()
                    .firstNotNullOfOrNull { (groupIndex, g) ->
                        params.overrides.entries
                            .find { it.key == g.mediaTrackGroup }
                            ?.value
                            ?.trackIndices
                            ?.firstOrNull()
                            ?.let { groupIndex to it }
                    }
            if (overriddenGroup != null) {
                val (groupIdx, trackIdx) = overriddenGroup
                // Group 1 with track 3 packs to 65539. Callers unpack it with shr 16 and and
                // 0xFFFF, and the result is never negative, so it cannot be confused with -1.
                return (groupIdx shl 16) or (trackIdx and 0xFFFF)
            }
            // Without an override, the first selected track of the first selected group is
            // reported.
            allGroups.forEachIndexed { idx, group ->
                if (group.isSelected) {
                    for (ti in 0 until group.length) {
                        if (group.isTrackSelected(ti)) return (idx shl 16) or (ti and 0xFFFF)
                    }
                }
            }
            return -1
        }

        /**
         * Parses a JSON array of strings. It returns an empty list for null or blank input, for
         * malformed JSON, and for the literal null, which Gson turns into a null result.
         */
        @JvmStatic
        fun parseStringList(json: String?): List<String> {
            if (json.isNullOrBlank()) return emptyList()
            return try {
                val type: Type = TypeToken.getParameterized(List::class.java, String::class.java).type
                Gson().fromJson<List<String>>(json, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }

        /**
         * Replaces unsafe characters with underscores. A result longer than 50 characters is cut
         * to 30 characters plus an underscore and the absolute hash of the original name, so long
         * titles that clean up alike still tend to differ.
         */
        @JvmStatic
        fun sanitizeFileName(name: String): String {
            val sanitized = UNSAFE_FILENAME_CHARS_REGEX.replace(name, "_")
            return if (sanitized.length > 50) {
                "${sanitized.take(30)}_${name.hashCode().absoluteValue}"
            } else if (sanitized.isBlank()) {
                // When nothing usable is left, the hash digits alone become the name.
                name.hashCode().absoluteValue.toString()
            } else {
                sanitized
            }
        }
        private const val TAG = "VodPlayer"
        private const val PREFS_NAME = "telsara_prefs"
        private const val PREF_AUDIO_LANG = "vod_pref_audio_lang"
        private const val PREF_SUB_LANG = "vod_pref_sub_lang"

        /**
         * Upper bound on tracks kept per language group after the provider and OpenSubtitles
         * quotas are combined.
         */
        private const val MAX_TRACKS_PER_LANGUAGE = 4

        /**
         * Puts tracks labelled "External" first. The other tracks are deduplicated by URL,
         * grouped by language, limited per language (provider tracks before OpenSubtitles
         * tracks) and sorted by the preferred subtitle language.
         */
        fun buildSubtitleTracks(
            activity: VodPlayerActivity,
            allEmbedded: List<VodSubtitle>
        ): List<VodSubtitle> {

            // The prefix test ignores case, so "external 1" also matches.
            fun isExternal(track: VodSubtitle): Boolean =
                track.name.startsWith("External", ignoreCase = true)

            fun norm(raw: String): String =
                raw.trim().lowercase(Locale.ROOT)

            // Despite the name, this holds the tracks labelled External, in their input order.
            val embeddedOnly = allEmbedded.filter { isExternal(it) }
            val externalOnly = allEmbedded.filter { !isExternal(it) }

            val filteredExternal = externalOnly.distinctBy { norm(it.url) }
            val externalGrouped = filteredExternal
                .groupBy { decodeConfigValue(it.name) }
                .flatMap { (langKey, tracks) ->
                    val providerTracks = tracks.filter {
                        // A URL that names opensubtitles or has an /os_subs/ path counts as
                        // OpenSubtitles, so these two filters split each group exactly.
                        !it.url.contains("opensubtitles", ignoreCase = true) && !it.url.contains("/os_subs/")
                    }

                    val openSubsTracks = tracks.filter {
                        it.url.contains("opensubtitles", ignoreCase = true) || it.url.contains("/os_subs/")
                    }

                    // Takes at most two provider tracks, then three OpenSubtitles tracks: 3
                    // provider and 4 OpenSubtitles tracks give 5, which is cut to 4 below.
                    val priorityTracks = mutableListOf<VodSubtitle>().apply {
                        addAll(providerTracks.take(2))
                        addAll(openSubsTracks.take(3))

                        if (isEmpty()) {
                            addAll(tracks.take(3))
                        }
                    }

                    val limitedTracks = priorityTracks
                        .distinctBy { it.url }
                        .take(MAX_TRACKS_PER_LANGUAGE)

                    limitedTracks
                        .mapIndexed { index, track ->
                            val baseLabel = langKey.ifBlank { "Unknown" }
                            // Only the first track keeps the bare key, so a group keyed fr with
                            // three tracks gives "fr", "fr 2", "fr 3". A blank key becomes
                            // "Unknown".
                            val label = if (limitedTracks.size > 1 && index > 0) {
                                "$baseLabel ${index + 1}"
                            } else {
                                baseLabel
                            }
                            track.copy(name = label)
                        }
                }

            // Any failure while reading preferences falls back to "English".
            val localizedName = try {
                val appPrefs = activity.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                val savedPref = appPrefs.getString("vod_pref_sub_lang", "default") ?: "default"
                when (savedPref) {
                    "default", "off" -> activity.locale.displayLanguage
                    else -> languageName(savedPref)
                }
            } catch (e: Exception) {
                "English"
            }

            // Returns 0 for the preferred language's name, 1 for English by code prefix or name,
            // and 2 otherwise. When the preference is English, English tracks rank 0.
            fun getLangPriority(code: String): Int {
                val name = languageName(code)
                return when {
                    name.equals(localizedName, ignoreCase = true) -> 0
                    code.startsWith("en", ignoreCase = true) || name.equals("English", ignoreCase = true) -> 1
                    else -> 2
                }
            }

            // Sorts by priority, then by the lower-cased key, with blank keys sorted as "und". The
            // sort is stable, so equal keys keep their group order.
            val sortedExternal = externalGrouped.map { entry ->
                Pair(entry, decodeConfigValue(entry.name))
            }.sortedWith(compareBy<Pair<VodSubtitle, String>> { (_, langCode) ->
                getLangPriority(langCode)
            }.thenBy { (_, langCode) ->
                langCode.ifBlank { "und" }.lowercase(Locale.ROOT)
            }).map { it.first }

            // The External-labelled tracks always come before the sorted rest.
            return embeddedOnly + sortedExternal
        }

        /**
         * Strips whitespace followed by digits at the very end of a name, e.g. "English 2" becomes
         * "English".
         */
        private val GROUP_TRAILING_NUMBER_REGEX = "\\s+\\d+$".toRegex()
        /**
         * Removes each parenthesised part lazily, so "English (SDH) (CC)" loses both groups rather
         * than everything from the first "(" to the last ")".
         */
        private val PAREN_REGEX           = "\\s*\\(.*?\\)".toRegex()
        /**
         * Matches one cue timing line; "[,.]+" accepts both the SRT comma and the VTT dot before
         * the milliseconds, with groups 1–4 holding the start time and 5–8 the end time.
         */
        private val SRT_TIMESTAMP_REGEX   = "(\\d+):(\\d+):(\\d+)[,.]+(\\d+) --> (\\d+):(\\d+):(\\d+)[,.]+(\\d+)".toRegex()

        // ── PANEL INFRASTRUCTURE ─────────────────────────────────────────────
        /**
         * Rebuilds the option list of the player panel for the current tab.
         */
        fun refreshOptionsPanel(
            items: MutableList<AbstractViewBase>,
            player: ExoPlayer,
            sourceTab: View?,
            currentTab: Ref.ObjectRef<PanelTab>,
            subtitleTab: View?,
            qualityTab: View?,
            settingsTab: View?,
            optionsHeader: View?,
            optionsList: RecyclerView,
            settingsPanel: View?,
            subtitleSyncPanel: View?,
            activity: VodPlayerActivity,
            adapter: RecyclerView.Adapter<*>,
            subtitleOffsetLabel: TextView?
        ) {
            // The list is emptied first so every call rebuilds from scratch; the adapter displays
            // this same list.
            items.clear()
            // Only supported groups are kept, and each option's groupIndex is a position in this
            // filtered list. selectTrack applies the same filter, so the two positions line up.
            val videoGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO && it.isSupported }
            val textGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }

            sourceTab?.isSelected = currentTab.element == PanelTab.SOURCE
            subtitleTab?.isSelected = currentTab.element == PanelTab.SUBTITLE
            qualityTab?.isSelected = currentTab.element == PanelTab.QUALITY
            settingsTab?.isSelected = currentTab.element == PanelTab.SETTINGS
            // Pressing right from the subtitle tab goes to the sync button when the sync panel is
            // visible, otherwise to the options list.
            subtitleTab?.nextFocusRightId =
                if (currentTab.element == PanelTab.SUBTITLE) R.id.btn_top_sync_m500 else R.id.rv_quality_options

            // The settings tab shows only the settings panel and returns here, before the options
            // are rebuilt and before notifyDataSetChanged.
            if (currentTab.element == PanelTab.SETTINGS) {
                optionsHeader?.visibility = View.GONE
                optionsList.visibility = View.GONE
                settingsPanel?.visibility = View.VISIBLE
                subtitleSyncPanel?.visibility = View.GONE
                return
            }
            optionsHeader?.visibility = View.VISIBLE
            optionsList.visibility = View.VISIBLE
            settingsPanel?.visibility = View.GONE
            subtitleSyncPanel?.visibility = if (currentTab.element == PanelTab.SUBTITLE) View.VISIBLE else View.GONE
            if (currentTab.element == PanelTab.SUBTITLE) {
                updateTimeLabels(activity, subtitleOffsetLabel)
            }

            when (currentTab.element) {
                PanelTab.QUALITY -> {
                    if (videoGroups.isNotEmpty()) {
                        val overrides = player.trackSelectionParameters.overrides
                        items.add(HeaderItem("Adaptive Quality"))
                        // Auto counts as selected only when the parameters hold no overrides at
                        // all, for any track type.
                        items.add(OptionItem("Auto", PanelTab.QUALITY, selected = overrides.isEmpty()))
                        videoGroups.forEachIndexed { groupIndex, group ->
                            val trackGroup = group.mediaTrackGroup
                            for (trackIndex in 0 until group.length) {
                                val format = group.getTrackFormat(trackIndex)
                                val label = when {
                                    // Height is preferred for the label, then bitrate: a format
                                    // with height 1080 gives "1080p", and one with only a bitrate
                                    // of 2500000 gives "2500kbps".
                                    format.height > 0 -> "${format.height}p"
                                    format.bitrate > 0 -> "${format.bitrate / 1000}kbps"
                                    else -> "Track ${groupIndex + 1}"
                                }
                                // A track is marked when the override for its track group lists
                                // this track index.
                                val selected = overrides[trackGroup]?.trackIndices?.contains(trackIndex) == true
                                items.add(OptionItem(label, PanelTab.QUALITY, groupIndex, trackIndex, selected))
                            }
                        }
                    }
                    // If nothing selectable was added, a single header explains that the tab is
                    // empty.
                    if (items.none { it is OptionItem }) {
                        items.add(HeaderItem("No quality options available"))
                    }
                }

                PanelTab.SUBTITLE -> {
                    items.add(HeaderItem("Subtitles"))
                    // Subtitles count as off when the whole text track type is disabled in the
                    // selection parameters.
                    val subtitlesOff = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
                    val hasExternal = activity.subtitleTracks.any { it.name.startsWith("External") }
                    val addLabel = if (hasExternal) "Edit / Sync custom subtitle (SRT)" else "+ Add external subtitle (SRT)"
                    // This action entry uses -2 for both indices instead of a track position, and
                    // its final flag is set.
                    items.add(OptionItem(addLabel, PanelTab.SUBTITLE, -2, -2, false, true))
                    items.add(OptionItem("Off", PanelTab.SUBTITLE, selected = subtitlesOff))

                    textGroups.forEachIndexed { groupIndex, group ->
                        for (trackIndex in 0 until group.length) {
                            val format = group.getTrackFormat(trackIndex)
                            val label = format.label
                                ?: activity.languageDisplayName(format.language, format.language ?: "Track ${groupIndex + 1}")
                            // An embedded track shows as selected only while text is enabled and
                            // the player has actually selected that track.
                            val selected = !subtitlesOff && group.isSelected && group.isTrackSelected(trackIndex)
                            items.add(OptionItem(label, PanelTab.SUBTITLE, groupIndex, trackIndex, selected))
                        }
                    }

                    val providedSubs = activity.subtitleTracks.filter { !it.name.startsWith("External", ignoreCase = true) }
                    val externalSubs = activity.subtitleTracks.filter { it.name.startsWith("External", ignoreCase = true) }
                    // Only the first subtitle configuration of the current media item is compared
                    // against the listed subtitles.
                    val currentSubUri = player.currentMediaItem?.localConfiguration
                        ?.subtitleConfigurations?.firstOrNull()?.uri?.toString()

                    if (providedSubs.isNotEmpty()) {
                        // Subtitles are grouped under a header per language name
                        var lastGroupKey = ""
                        for (sub in providedSubs) {
                            val url = sub.url
                            // For example, "English (SDH) 2" loses the trailing number and then
                            // the parentheses, giving "English". A new header is added only when
                            // the key differs from the previous subtitle's key, so grouping
                            // depends on subtitles of the same language being next to each other.
                            val groupName = PAREN_REGEX.replace(GROUP_TRAILING_NUMBER_REGEX.replace(sub.name, ""), "").trim()
                            val groupKey = groupName.lowercase(Locale.ROOT)
                            if (groupKey != lastGroupKey) {
                                items.add(HeaderItem(groupName))
                                lastGroupKey = groupKey
                            }
                            // The position in the full subtitles list, not in providedSubs, is
                            // passed as the option's group index; flagged external, a click
                            // attaches that subtitle (PlayerMenuClickListener's external branch).
                            val index = activity.subtitleTracks.indexOf(sub)
                            // A provided subtitle is active when its name matches activeSubtitle
                            // or its URL equals the loaded URI. For an http URL, it is also active
                            // when the URI contains the file's base name: ".../subs/en_42.srt" is
                            // matched by "en_42".
                            val isActive = activity.activeSubtitle?.name == sub.name ||
                                (currentSubUri != null && (currentSubUri == url ||
                                    (url.startsWith("http") &&
                                        currentSubUri.contains(url.substringAfterLast('/').substringBeforeLast(".")))))
                            items.add(OptionItem(sub.name, PanelTab.SUBTITLE, index, selected = !subtitlesOff && isActive, isExternal = true))
                        }
                    }

                    if (externalSubs.isNotEmpty()) {
                        items.add(HeaderItem("Custom"))
                        for (sub in externalSubs) {
                            val index = activity.subtitleTracks.indexOf(sub)
                            // Custom subtitles are matched only by exact URI equality.
                            val isActive = currentSubUri != null && currentSubUri == sub.url
                            items.add(OptionItem(sub.name, PanelTab.SUBTITLE, index, selected = !subtitlesOff && isActive, isExternal = true))
                        }
                    }

                    // The removal action is offered only while an external subtitle exists, and it
                    // carries -3 as its group index.
                    if (hasExternal) {
                        items.add(OptionItem("\u00e2\u0153\u2022 Remove external subtitle", PanelTab.SUBTITLE, -3, selected = false))
                    }
                }

                PanelTab.SOURCE -> {
                    // Audio tracks are listed in the Source tab, ahead of the stream sources.
                    val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
                    if (audioGroups.isNotEmpty()) {
                        items.add(HeaderItem("Audio Tracks"))
                        audioGroups.forEachIndexed { groupIndex, group ->
                            for (trackIndex in 0 until group.length) {
                                val format = group.getTrackFormat(trackIndex)
                                val channelCount = format.channelCount
                                // Common layouts get names; any other count above 2 becomes "Nch",
                                // so 4 gives "4ch", while 0 or an unknown count adds nothing.
                                val channels = when (channelCount) {
                                    1 -> "Mono"
                                    2 -> "Stereo"
                                    6 -> "5.1 Surround"
                                    8 -> "7.1 Surround"
                                    else -> if (channelCount > 2) "${channelCount}ch" else ""
                                }
                                val mime = format.sampleMimeType
                                val codec = when {
                                    mime.isNullOrBlank() -> ""
                                    // "eac3" must be tested before "ac3" because it contains that
                                    // text; in the reverse order, E-AC-3 tracks would be labelled
                                    // "Dolby".
                                    mime.contains("eac3") -> "DDP"
                                    mime.contains("ddp") -> "DDP"
                                    mime.contains("ac3") -> "Dolby"
                                    mime.contains("dolby") -> "Dolby"
                                    mime.contains("dts") -> "DTS"
                                    mime.contains("aac") -> "AAC"
                                    mime.contains("opus") -> "Opus"
                                    else -> ""
                                }
                                var label = format.label
                                    ?: activity.languageDisplayName(format.language, format.language ?: "Audio ${groupIndex + 1}")
                                // Empty parts are dropped, so a 5.1 E-AC-3 English track reads
                                // "English (DDP, 5.1 Surround)", and a track with neither part
                                // keeps its plain label.
                                val details = listOf(codec, channels).filter { it.isNotBlank() }.joinToString(", ")
                                if (details.isNotBlank()) {
                                    label = "$label ($details)"
                                }
                                // A track is marked only when its group is selected and this track
                                // within it is selected.
                                val selected = group.isSelected && group.isTrackSelected(trackIndex)
                                items.add(OptionItem(label, PanelTab.SOURCE, groupIndex, trackIndex, selected, false))
                            }
                        }
                    }

                    items.add(HeaderItem("Video Stream Sources"))
                    // The section header is added even when there are no sources, followed by a
                    // second header saying so.
                    if (activity.videoSources.isEmpty()) {
                        items.add(HeaderItem("No sources available"))
                    } else {
                        activity.videoSources.forEachIndexed { index, source ->
                            var name = source.name
                            val quality = source.quality!!
                            // The quality is appended only when the name contains none of "4K",
                            // "UHD" or the letter p (in either case): "Server 1" with quality 720
                            // becomes "Server 1 · 720p".
                            if (!name.contains("4K", true) && !name.contains("UHD", true) &&
                                !name.contains("p", true) && quality > 0
                            ) {
                                name = "$name \u00b7 ${quality}p"
                            }
                            // Each source uses its list index as the group index with track 0, and
                            // the last flag is set for sources, as it is for the subtitle action
                            // entry.
                            items.add(OptionItem(name, PanelTab.SOURCE, index, 0, index == activity.currentSourceIndex, true))
                        }
                    }
                }

                else -> {}
            }
            // One full refresh follows the rebuild, because item positions can shift arbitrarily
            // between calls.
            adapter.notifyDataSetChanged()
        }

        /**
         * Applies a track override; [packedIndex] holds the group index in the upper
         * 16 bits and the track index in the lower 16 bits.
         */
        fun selectTrack(activity: VodPlayerActivity, trackType: Int, packedIndex: Int) {
            // -1 means no track, so the player is left unchanged.
            if (packedIndex == -1) return
            val player = activity.exoPlayer ?: return
            // For example, packed 0x00020003 yields group 2 and track 3.
            val groupIndex = packedIndex shr 16
            val trackIndex = packedIndex and 0xffff
            val groups = player.currentTracks.groups.filter { it.type == trackType && it.isSupported }
            // Positions outside the currently supported groups or their tracks are ignored without
            // changing the player.
            if (groupIndex >= 0 && groupIndex < groups.size && trackIndex >= 0 && trackIndex < groups[groupIndex].length) {
                // Re-enabling the type undoes "Off", and setOverrideForType replaces any existing
                // override for this track type with the single chosen track.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(trackType, false)
                    .setOverrideForType(TrackSelectionOverride(groups[groupIndex].mediaTrackGroup, listOf(trackIndex)))
                    .build()
            }
        }

        fun switchTab(
            currentTab: Ref.ObjectRef<PanelTab>,
            activity: VodPlayerActivity,
            sourceTab: View?,
            subtitleTab: View?,
            qualityTab: View?,
            settingsTab: View?,
            items: MutableList<AbstractViewBase>,
            player: ExoPlayer,
            optionsHeader: View?,
            optionsList: RecyclerView,
            settingsPanel: View?,
            subtitleSyncPanel: View?,
            adapter: RecyclerView.Adapter<*>,
            subtitleOffsetLabel: TextView?,
            tab: PanelTab
        ) {
            // Both the shared holder and the activity's own field are updated, so later refreshes
            // and the activity read the same tab.
            currentTab.element = tab
            activity.currentTab = tab
            refreshOptionsPanel(
                items, player, sourceTab, currentTab, subtitleTab, qualityTab, settingsTab,
                optionsHeader, optionsList, settingsPanel, subtitleSyncPanel, activity, adapter, subtitleOffsetLabel
            )
            // Focus moves back to the header of the chosen tab after the lists have been rebuilt.
            val focusTarget = when (tab) {
                PanelTab.QUALITY -> qualityTab
                PanelTab.SUBTITLE -> subtitleTab
                PanelTab.SOURCE -> sourceTab
                PanelTab.SETTINGS -> settingsTab
            }
            focusTarget?.requestFocus()
        }

        /**
         * Converts SRT/VTT content timestamps by the given millisecond offset.
         */
        fun convertTimestamps(offsetMs: Int, activity: VodPlayerActivity, content: String): String {
            // The separator comes from the content's header, and every rewritten timestamp uses
            // it, whichever separator the input line had.
            val separator = if (content.trim().startsWith("WEBVTT", ignoreCase = true)) "." else ","
            return SRT_TIMESTAMP_REGEX.replace(content) { match ->
                fun parseGroup(i: Int) = match.groupValues[i].toInt()
                // For example, 00:01:02,500 converts to 3600000×0 + 60000×1 + 1000×2 + 500 = 62500
                // ms.
                fun timeToMs(h: Int, m: Int, s: Int, ms: Int) = h * 3_600_000L + m * 60_000L + s * 1_000L + ms
                val start = timeToMs(parseGroup(1), parseGroup(2), parseGroup(3), parseGroup(4))
                val end   = timeToMs(parseGroup(5), parseGroup(6), parseGroup(7), parseGroup(8))
                fun msTo(ms: Long): String {
                    // Splits milliseconds back into fields; with a +1000 offset, 62500 becomes
                    // 63500, which is written as "00:01:03,500".
                    val h = ms / 3_600_000L; val m = (ms % 3_600_000L) / 60_000L
                    val s = (ms % 60_000L) / 1_000L; val f = ms % 1_000L
                    return "%02d:%02d:%02d%s%03d".format(h, m, s, separator, f)
                }
                "${msTo((start + offsetMs).coerceAtLeast(0L))} --> ${msTo((end + offsetMs).coerceAtLeast(0L))}"
            }
        }
        val PREFIX_REGEX = Regex("""(?i)^(?:provider|source|source name|channel)?\s*(?:provider|source|source name):\s*""")
        val LABEL_SOURCE_SUFFIX_REGEX = Regex("""(?i)\s+\(\s*(?:provider|source|source name)\s*\)""")
        val LABEL_TRAILING_NUMBER_REGEX = Regex("""\s+\d+\s*$""")
        val BRACKET_REGEX = Regex("""\s*\[[^\]]*]""")
        val EMPTY_PAREN_PAIR_REGEX = Regex("""\(\s*\)""")
        /**
         * unusedLoggerRegex is not used by any code shown here.
         */
        val unusedLoggerRegex = Regex("ChairManufactory")

        /**
         * Lays out and redraws the player view again, for VodPlayerAction 0 and 2 (the controls
         * runnable) after its controls changed.
         */
        @JvmStatic
        fun refreshPlayerView(playerView: PlayerView) {
            playerView.requestLayout()
            playerView.invalidate()
        }

        fun updateTimeLabels(activity: VodPlayerActivity, view: TextView?) {
            // The same formatted text is written to the given view and to the activity's subtitle
            // offset label.
            val formatted = formatOffset(activity.currentPositionMs.toLong())
            view?.text = formatted
            activity.subtitleOffsetView?.text = formatted
        }

        fun filterSubtitleOptions(activity: VodPlayerActivity, options: List<VodSubtitle>, query: String): List<VodSubtitle> {
            // Returns the options reordered by a comparator chain of these checks. No entries are
            // dropped, and a new list is returned.
            val checks = arrayOf(SubtitleFilter(activity, query, 1), FilterRule(15, activity), FilterRule(16, activity), FilterRule(17, activity), FilterRule(18))
            return options.sortedWith(KeyedComparator(1, checks))
        }

        fun encryptFileIfPlain(file: File, fileName: String?, langCode: String?) {
            try {
                val content = file.readBytes()
                // Content already in decoded form is left untouched. Otherwise the file is
                // rewritten as UTF-8 text using fileName as the encoding argument to decode.
                if (SubtitleDecoder.isValidUtf8(content)) return
                file.writeText(SubtitleDecoder.decode(content, fileName, langCode), Charsets.UTF_8)
            } catch (_: Exception) {}
        }

        fun decodeConfigValue(country: String): String {
            // Regexes run from the inside out: the "source:" prefix, then the "(source)" suffix,
            // then a trailing number, then bracketed tags, and finally trim. Example: "Source:
            // English [HD] 2" becomes "English [HD]", then "English". Because the number is
            // removed before the brackets, a number left in front of a bracket survives.
            return formatLanguageName(BRACKET_REGEX.replace(LABEL_TRAILING_NUMBER_REGEX.replace(LABEL_SOURCE_SUFFIX_REGEX.replace(PREFIX_REGEX.replace(country, ""), ""), ""), "").trim())
        }

        fun resolveLanguageCode(resolve: VodSource): String? {
            val langLower = (resolve.lang?.lowercase(Locale.ROOT) ?: "").trim()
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
            val builder  = OkHttpClient.Builder().apply {
                sslSocketFactory(sslCtx.socketFactory, x509Trust)
                addInterceptor(ApiInterceptor(1))
                connectTimeout(15L, TimeUnit.SECONDS)
                readTimeout(20L, TimeUnit.SECONDS)
                followRedirects(true); followSslRedirects(true); retryOnConnectionFailure(true)
            }
            val client   = builder.build()
            val request = okhttp3.Request.Builder().apply {
                // Sends a desktop browser User-Agent with each request.
                url(url); header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            }.build()
            // A missing response body becomes an IOException carrying the URL.
            val raw  = client.newCall(request).execute().body?.bytes()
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
        internal lateinit var logger: Any
        /**
         * Matches runs of whitespace.
         */
        @JvmField
        val WHITESPACE_RUN_REGEX = Regex("\\s+")

        /**
         * Matches runs of characters that are neither Unicode letters nor digits.
         */
        @JvmField
        val NON_WORD_REGEX = Regex("[^\\p{L}\\p{N}]+")
        /**
         * lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
         */
        lateinit var prefs: Any
        /**
         * Matches the literal text "VodPlayer" anywhere in a string.
         */
        private val VOD_PLAYER_REGEX = Regex("VodPlayer")
        /**
         * Matches a parenthesised run of one or more digits at the very end, as in "English (2)".
         */
        private val SUBTITLE_MIME_PATTERN = Regex("""\(\d+\)$""")
        /**
         * Like the pattern above, but it also allows empty parentheses and surrounding whitespace,
         * so "Movie ()" and "Movie (12) " both match.
         */
        private val EMPTY_PARENS_REGEX = Regex("""\s*\(\d*\)\s*$""")
    }

    /**
     * Touch-gesture tracking. It records the start X, a gesture kind and the value when the
     * gesture began.
     */
    var gestureActive = false
    // Gesture controls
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
    /**
     * Cancelled and set to null by hideAutoNextOverlay, which runs on every onStop.
     */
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
    /**
     * While visible, every key-down, Back included, skips the custom routing below.
     */
    var audioButton: View? = null
    var titleText: TextView? = null
    var qualityButton: View? = null
    var resizeButton: View? = null
    var fullscreenButton: ImageButton? = null

    /**
     * Index into seasons of the season now playing; the episode navigation methods advance or step
     * it back.
     */
    /**
     * -1 means no season or episode is selected yet.
     */
    var currentSeasonIndex = 0

    // ── PLAYER & DATA ────────────────────────────────────────────────────────
    /**
     * Holds the active player; it is null until a player is created and assigned.
     */
    /**
     * Nullable, so every use below checks it before calling play or pause.
     */
    /**
     * Null until a player exists; loadSubtitles does nothing while it is null.
     */
    /**
     * Null until a player exists and again after onDestroy; the position and duration tap handlers
     * return early while it is null.
     */
    /**
     * Null before creation and after release in onStop; onResume recreates the player when it is
     * null and currentUrl is known.
     */
    var exoPlayer: ExoPlayer? = null
    var mediaItem: MediaItem? = null

    /**
     * Both lazies defer their value until first access, which happens after construction: the
     * player's "telsara_prefs" settings and the cacheDir/ext_subs folder of external subtitles.
     */
    val settingsLazy: Lazy<Any?> = lazy { SubtitlePrefs.prefs(this) }
    val subtitleDirLazy: Lazy<Any?> = lazy { File(cacheDir, "ext_subs").also { if (!it.exists()) it.mkdirs() } }

    var currentTitle: String = ""
    var currentItem: Any? = null
    /**
     * Position in videoSources of the stream being played; in the Source tab, the source option
     * with this index is the one marked selected.
     */
    var currentSourceIndex = 0
    var sourcesDialog: Dialog? = null
    var sourcesAdapter: RecyclerView.Adapter<*>? = null
    var subtitlesAdapter: RecyclerView.Adapter<*>? = null
    var subtitleDialog: Dialog? = null
    var audioDialog: Dialog? = null
    /**
     * Holds the only subtitle reload in flight; onSeekStep cancels it before starting another, so
     * only the newest offset reaches the player.
     */
    /**
     * Only one subtitle reload runs at a time, because adjustSubtitleOffset cancels this job
     * before it launches a new one.
     */
    var loadJob: Job? = null
    var subtitleJob: Job? = null
    var subtitleText: TextView? = null
    var controlsLocked = false

    /**
     * Read on every D-pad and Enter key. As a lateinit it must be assigned before the first key
     * arrives, or the access throws UninitializedPropertyAccessException.
     */
    lateinit var drawerLayout: DrawerLayout
    // ── UI ────────────────────────────────────────────────────────────────────
    /**
     * Top of the ancestor walk in dispatchKeyEvent, and the source of findViewById lookups for
     * controller views such as the progress bar and the rewind and fast-forward buttons.
     */
    lateinit var playerView: PlayerView
    /**
     * Stays null when the tv_type extra is missing or names no TvType constant.
     */
    var tvType: TvType? = null
    var loadingProgress: ProgressBar? = null
    lateinit var errorText: TextView
    /**
     * Overwritten with the id of the view chosen as focus target when the controller is revealed
     * or a left or right key seeks. It becomes -1 when no target view exists.
     */
    @JvmField
    var lastFocusedViewId = 0
    lateinit var channelListView: RecyclerView
    var seekStepSeconds = 0
    var selectedTabText: TextView? = null
    var selectedPanelTab = 0
    lateinit var seasonSpinner: Spinner
    var playerConfig: Any? = null
    var season = 1
    var episode = 1
    var searchEditText: EditText? = null

    /**
     * Its display language stands in for the preferred subtitle language when the saved preference
     * is "default" or "off".
     */
    /**
     * Must be initialised before initializePlayer runs whenever a saved language preference is
     * "default", since the device language is read from it then.
     */
    /**
     * Filled once in onCreate: the first configured locale on API 24 and later, the single
     * deprecated locale below that.
     */
    var locale: Locale = Locale.getDefault()
    /**
     * Registering as a field initializer runs during construction. The Activity Result API
     * requires registration before the activity is started.
     */
    val activityResultLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.GetContent(), ResultCallback(this, 1))

    /**
     * Bound to the main looper, so anything posted here, such as controlsRunnable, runs on the UI
     * thread.
     */
    /**
     * Bound to the main looper, so runnables posted here touch views on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val controlsRunnable = VodPlayerAction(this, 2)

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

    var sourceMetadata: Any? = null
    var playbackStarted = false
    var isBuffering = false
    var subtitlesLoaded = false
    var autoNextPending = false
    var retryInProgress = false
    var currentToast: Toast? = null
    var subtitleOffsetStep = 0
    var progressJob: Job? = null
    // ------------------------------------------------------------
    /*
     * Static helpers for a player activity: they match subtitle and audio track labels to a selected
     * language code, turn raw track labels into readable language names, format millisecond durations,
     * find the selected track in an ExoPlayer, parse JSON string lists and build file names. Every
     * helper sits in the companion object and is marked @JvmStatic, so none needs an activity
     * instance. The matching helpers keep no state. The label and file name cleanup read the shared
     * lateinit regex fields, so those must be assigned first.
     */

    /**
     * The class opts in to Media3 APIs marked unstable, which getSelectedTrackPosition uses through
     * ExoPlayer track groups.
     */
    // ------------------------------------------------------------
    /*
     * Plays on-demand video in an ExoPlayer and picks its audio and subtitle tracks from a saved
     * language preference or the device locale. Both auto-select methods score every supported track
     * with a number, where lower is better, and apply the best one through a track selection override
     * on the player. Subtitles fall back to the online list in subtitleTracks when no embedded track
     * matches. onSeekStep keeps a running offset and restarts the subtitle reload through the single
     * loadJob. buildOfflineMediaItem turns a downloaded video and its local subtitle files into a
     * MediaItem.
     */

    lateinit var gridView: RecyclerView

    /**
     * When set, the matching auto-select method returns at once and changes nothing.
     */
    var audioAutoSelected: Boolean = false
    var subtitleAutoSelected: Boolean = false
    /**
     * Panel options carry the index that indexOf finds in this list, so entries must stay in place
     * while the panel shows them. An entry whose name starts with "External" is listed under the
     * custom group instead of the provided ones.
     */
    /**
     * Read as an Iterable of VodSubtitle by autoSelectSubtitleTrack.
     */
    // ── Subtitles ─────────────────────────────────────────────────────────────
    /**
     * Reassigned as a filtered copy rather than changed in place. removeExternalSubtitle drops
     * every entry whose name contains "External".
     */
    // Subtitle track state
    // Subtitles data holder
    var subtitleTracks: List<VodSubtitle> = emptyList()
    /**
     * Used only on the offline path; online playback builds its item from currentUrl instead.
     */
    var currentMediaItem: MediaItem? = null
    /**
     * This field, activeSubtitle and currentPositionMs together decide whether a matching online
     * subtitle is loaded, and from where.
     */
    var isControlsVisible = true
    /**
     * Compared by name only against provided subtitles when the panel decides which entry is
     * active.
     */
    /**
     * The subtitle the user picked. If it is local, buildMediaItem lists it last among the
     * sidecars and flags it as default. If it is null, adjustSubtitleOffset needs a saved URL
     * before it will reload.
     */
    var activeSubtitle: VodSubtitle? = null
    /**
     * Read by updateTimeLabels, which formats it for the time and subtitle offset labels.
     */
    /**
     * Passed through formatOffsetSeconds to give the sync label its starting text.
     */
    /**
     * Holds the subtitle sync offset, not a playback position; adjustSubtitleOffset keeps it
     * within -300000..300000 ms.
     */
    var currentPositionMs: Int = 0
    // Accumulated subtitle offset; onSeekStep steps currentPositionMs, the dialog's offset, instead
    var seekOffsetMs: Int = 0
    // ── Subtitle auto-selection ───────────────────────────
    /** Auto-select a subtitle track based on user preference, then system language. */
    fun autoSelectSubtitleTrack() {
        if (subtitleAutoSelected) return
        val player = exoPlayer ?: return
        val prefs = applicationContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // A missing key falls back to "default", which means the device locale.
        val prefSubLang = prefs.getString(PREF_SUB_LANG, "default") ?: "default"

        // If user explicitly disabled subtitles, don't override
        if (prefSubLang == "off") {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            Log.d(TAG, "Auto-selected: disabling subtitles because preference is off")
            return
        }

        // Example: with "default" and an English locale, the code is "en" and the name is the
        // lowercased display language, "english"; an explicit preference gets its name from
        // toLanguageName instead.
        val targetLangCode = if (prefSubLang == "default") {
            locale.language.lowercase()
        } else {
            prefSubLang.lowercase()
        }
        val targetLangName = if (prefSubLang == "default") {
            locale.displayLanguage.lowercase()
        } else {
            languageName(prefSubLang)
        }

        // 1. Try embedded tracks first
        val textGroups = player.currentTracks.groups.filter {
            it.type == C.TRACK_TYPE_TEXT && it.isSupported
        }
        if (textGroups.isNotEmpty()) {
            data class TrackCandidate(val groupIdx: Int, val trackIdx: Int, val priority: Int)

            val candidates = mutableListOf<TrackCandidate>()
            textGroups.forEachIndexed { groupIdx, group ->
                for (trackIdx in 0 until group.length) {
                    val format = group.getTrackFormat(trackIdx)
                    val langRaw = format.language?.lowercase() ?: ""
                    val lang = toIsoLanguageCode(langRaw) ?: langRaw
                    val name = (format.label ?: "").lowercase()
                    val nameLang = toIsoLanguageCode(name)

                    // Example: for target "pt", a track whose language is "pt" scores 0, one
                    // tagged "pt-br" scores 1 through the prefix test, and one with no language
                    // whose label contains the target name scores 2.
                    val priority = when {
                        lang == targetLangCode || nameLang == targetLangCode -> 0 // Exact ISO match
                        lang.startsWith(targetLangCode) -> 1 // Prefix match
                        name.contains(targetLangName) || name.split(NON_WORD_REGEX).contains(targetLangCode) -> 2 // Label Contains match
                        else -> -1
                    }
                    // Tracks with no match are dropped, so an empty list means no embedded
                    // candidate and the online fallback is tried.
                    if (priority >= 0) candidates.add(TrackCandidate(groupIdx, trackIdx, priority))
                }
            }

            // minByOrNull keeps the first of equal priorities, so ties go to the earliest group
            // and then the earliest track.
            val best = candidates.minByOrNull { it.priority }
            if (best != null) {
                val group = textGroups[best.groupIdx]
                // The parameters are rebuilt only when the track isn't already chosen; the rebuild
                // also turns the text type back on and replaces any earlier text override.
                if (!group.isTrackSelected(best.trackIdx)) {
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(best.trackIdx)))
                        .build()
                }
                val format = group.getTrackFormat(best.trackIdx)
                Log.d(TAG, "Auto-selected embedded subtitle: ${format.label ?: format.language} (priority ${best.priority})")
                return
            }
        }

        // 2. Fall back to a matching online subtitle
        val bestOnline = (subtitleTracks as Iterable<*>).firstOrNull { subtitle ->
            matchesLanguageTrack(subtitle as VodSubtitle, targetLangCode, targetLangName)
        } as VodSubtitle?
        if (bestOnline != null) {
            // The subtitle loads only when the controls are hidden and none is active, so an
            // existing choice is kept; a match ends the method either way.
            if (!isControlsVisible && activeSubtitle == null) {
                Log.d(TAG, "Auto-selected online subtitle on-demand: ${bestOnline.name}")
                loadSubtitles(bestOnline, currentPositionMs, false)
            }
            return
        }

        if (prefSubLang == "off") {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        }
    }

    // ── Audio auto-selection ─────────────────────────────
    /** Auto-select an audio track based on user preference, then system language. */
    fun autoSelectAudioTrack() {
        if (audioAutoSelected) return
        val player = exoPlayer ?: return

        val prefs = applicationContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val prefAudioLang = prefs.getString(PREF_AUDIO_LANG, "default") ?: "default"

        // "off" leaves the audio selection as it is, whereas the subtitle method turns text off.
        if (prefAudioLang == "off") return

        val audioGroups = player.currentTracks.groups.filter {
            it.type == C.TRACK_TYPE_AUDIO && it.isSupported
        }
        if (audioGroups.isEmpty()) return

        // A blank preference is treated like "default" here.
        val targetLangCode = if (prefAudioLang.isBlank() || prefAudioLang == "default") {
            locale.language.lowercase()
        } else {
            prefAudioLang.lowercase()
        }
        // The name comes from toLanguageName even for the locale case, unlike subtitles, which use
        // the locale's display language.
        val targetLangName = languageName(targetLangCode)

        data class AudioTrackCandidate(val groupIdx: Int, val trackIdx: Int, val priority: Int)

        val candidates = mutableListOf<AudioTrackCandidate>()
        audioGroups.forEachIndexed { groupIdx, group ->
            for (trackIdx in 0 until group.length) {
                val format = group.getTrackFormat(trackIdx)
                val langRaw = format.language?.lowercase() ?: ""
                val lang = toIsoLanguageCode(langRaw) ?: langRaw
                val name = (format.label ?: "").lowercase()
                val nameLang = toIsoLanguageCode(name)
                // Six or more channels counts as surround, which covers 5.1 layouts.
                val isSurround = format.channelCount >= 6

                // Tiers are 0/1 for the target language, 4/5 for English or original, 8 for the
                // system language and 20 for the rest. Every track gets a score, so a best always
                // exists. Example: with target "fr" and tracks French stereo (1), English 5.1 (4)
                // and French 5.1 (0), French 5.1 is chosen.
                val priority = when {
                    lang == targetLangCode || lang.startsWith(targetLangCode) || nameLang == targetLangCode || name.split(NON_WORD_REGEX).contains(targetLangCode) || name.contains(targetLangName) -> {
                        if (isSurround) 0 else 1 // Prefer 5.1+ surround for target language
                    }
                    lang == "en" || lang.startsWith("en") || nameLang == "en" || name.contains("eng") || name.contains("english") || name.contains("original") -> {
                        if (isSurround) 4 else 5 // English or original-language fallback, surround first
                    }
                    else -> {
                        // Under "default" the target already equals the system language, so score
                        // 8 can only arise with an explicit preference.
                        val sysLang = locale.language.lowercase()
                        if (lang == sysLang || nameLang == sysLang) 8 else 20
                    }
                }
                candidates.add(AudioTrackCandidate(groupIdx, trackIdx, priority))
            }
        }

        val best = candidates.minByOrNull { it.priority } ?: return
        val group = audioGroups[best.groupIdx]

        // Rewriting only when needed leaves the current audio selection alone when the best track
        // is already playing.
        if (!group.isTrackSelected(best.trackIdx)) {
            Log.d(TAG, "Auto-selecting audio: group=${best.groupIdx} track=${best.trackIdx} (priority=${best.priority})")

            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(
                    TrackSelectionOverride(group.mediaTrackGroup, listOf(best.trackIdx))
                ).build()
        }
    }

    /**
     * The offset step and reset buttons of the external subtitle dialog (SeekClickListener).
     * reset sets the offset to zero; otherwise changes add up, so +500, +500 and then -250 gives
     * 750. The offset is currentPositionMs, the value the dialog loads before it shows and its
     * save button applies.
     */
    fun onSeekStep(offsetText: TextView?, editQuery: EditText?, offsetChangeMs: Int, reset: Boolean) {
        if (reset) {
            currentPositionMs = 0
        } else {
            currentPositionMs += offsetChangeMs
        }
        offsetText?.text = formatOffset(currentPositionMs.toLong())

        // Reload the subtitle at the dialog's URL with the updated offset, so the change shows at
        // once
        val query = editQuery?.text?.toString()?.trim() ?: ""
        if (query.isNotBlank()) {
            // The offset is captured now, so later steps don't change the value used by a job that
            // is already running.
            val offset = currentPositionMs
            val id = getCurrentContentId()
            if (id != null && query.isNotBlank()) {
                loadJob?.cancel()
                loadJob = lifecycleScope.launch(Dispatchers.IO) {
                    // Runs on the IO dispatcher; syncExternalSubtitle adds the shifted track on the
                    // main thread and only logs a failure.
                    syncExternalSubtitle(id, query, offset)
                }
            }
        }
    }

    /** Build the media item for a downloaded video, attaching its local subtitle files. */
    fun buildOfflineMediaItem(download: DownloadedItem): MediaItem {
        val path = download.videoFilePath
        val subtitleLanguage = download.subtitleLang
        // Prefer an HLS playlist stored next to the download
        var file = File("$path.m3u8")
        if (!file.exists()) {
            file = File(download.videoFilePath!!)
        }
        val uri = Uri.fromFile(file)
        val builder = MediaItem.Builder().setUri(uri)
        val subtitleConfigs = ArrayList<MediaItem.SubtitleConfiguration>()
        // Paths and languages are paired by index; a path without a language gets "unknown", and
        // empty or missing files are skipped.
        val subtitlePaths = parseStringList(download.subtitleFilePathsJson)
        val subtitleLanguages = parseStringList(download.subtitleLangsJson)
        if (subtitlePaths.isNotEmpty() && subtitleLanguages.isNotEmpty()) {
            subtitlePaths.forEachIndexed { index, subPath ->
                if (subPath.isNotEmpty() && File(subPath).exists()) {
                    val language = subtitleLanguages.getOrNull(index) ?: "unknown"
                    val subUri = Uri.fromFile(File(subPath))
                    // Only the extension decides the format: ".vtt" gives WebVTT, and anything
                    // else is treated as SubRip.
                    val mimeType = if (subPath.endsWith(".vtt", ignoreCase = true)) "text/vtt" else "application/x-subrip"
                    val config = MediaItem.SubtitleConfiguration.Builder(subUri)
                        .setMimeType(mimeType).setLanguage(language).setLabel(language).build()
                    subtitleConfigs.add(config)
                }
            }
        }
        // Fall back to the single subtitle file of older downloads
        if (subtitleConfigs.isEmpty()) {
            val subtitlePath = download.subtitleFilePath
            if (subtitlePath != null && File(subtitlePath).exists()) {
                val subUri = Uri.fromFile(File(subtitlePath))
                val mimeType = if (subtitlePath.endsWith(".vtt", ignoreCase = true)) "text/vtt" else "application/x-subrip"
                val config = MediaItem.SubtitleConfiguration.Builder(subUri)
                    .setMimeType(mimeType).setLanguage(subtitleLanguage).setLabel(subtitleLanguage)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
                subtitleConfigs.add(config)
            }
        }
        // With no configurations, the media item carries no side-loaded subtitles.
        if (subtitleConfigs.isNotEmpty()) {
            builder.setSubtitleConfigurations(subtitleConfigs)
        }
        return builder.build()
    }

    /** English name for a language code, else the given label, else the code itself. */
    fun languageDisplayName(code: String?, label: String): String {
        // Only the first two letters count, so "en-US", "eng" and "english" all give "English". A
        // null code gives an empty prefix, so code null with a blank label gives "Unknown", while
        // "sv" with a blank label gives "sv".
        val prefix = code?.lowercase()?.take(2) ?: ""
        return when (prefix) {
            "ar" -> "Arabic"
            "de" -> "German"
            "en" -> "English"
            "es" -> "Spanish"
            "fa" -> "Persian"
            "fr" -> "French"
            "hi" -> "Hindi"
            "id" -> "Indonesian"
            "it" -> "Italian"
            "ja" -> "Japanese"
            "ko" -> "Korean"
            "nl" -> "Dutch"
            "pl" -> "Polish"
            "pt" -> "Portuguese"
            "ru" -> "Russian"
            "tr" -> "Turkish"
            "zh" -> "Chinese"
            else -> if (!label.isBlank()) label else code ?: "Unknown"
        }
    }
    // ------------------------------------------------------------
    /*
     * Builds the ordered subtitle list for the player from a flat list of VodSubtitle values. Tracks
     * whose lang begins with "External" pass through unchanged and lead the result. Every other track
     * is deduplicated by URL, grouped by its decoded language key, capped per group and relabelled.
     * The groups are then ordered by the saved subtitle-language preference, with the activity's
     * locale as the fallback.
     */

    /**
     * Must be non-null for loadSubtitles to act, and is passed on to setSubtitleByFile.
     */
    /**
     * An empty value keeps onResume from creating a player, as in the offline path, which returns
     * before setting it.
     */
    var currentUrl: String? = null
    var h0: Int = 0
    /**
     * Holds the subtitle-loading coroutine; each loadSubtitles call cancels it first, so a newer
     * request replaces an older one still running.
     */
    /**
     * Cancelled by the cancel button on the auto-next overlay and in onDestroy.
     */
    /**
     * Public so code outside the class can start or replace the auto-next job; onStop cancels it
     * when finishing.
     */
    var autoNextJob: Job? = null
    /**
     * Focus target for D-pad up from the previous-episode or rewind buttons.
     */
    var backButton: View? = null
    var prevEpisodeButton: View? = null
    // ── CACHED VIEWS ─────────────────────────────────────────────────────────
    // Controller buttons
    var audioMenuView: View? = null
    /**
     * Focus target for D-pad up from the center play and pause buttons. It is also the fallback
     * when the picture-in-picture button cannot take focus.
     */
    var aspectRatioButton: View? = null
    var brightnessSlider: View? = null
    // ------------------------------------------------------------
    /*
     * Builds the option lists of a video-on-demand player panel and applies the viewer's choices to an
     * ExoPlayer. refreshOptionsPanel reads the player's current track groups and the activity's source
     * and subtitle lists. It fills a shared item list with headers and options for the active tab,
     * switches which panel views are visible, and then tells the adapter to redraw. switchTab stores
     * the new tab in both the shared holder and the activity before it refreshes, so the two stay in
     * agreement. selectTrack turns a packed group/track position into a track-selection override, and
     * convertTimestamps shifts every cue time in subtitle text by an offset.
     */

    // ── ARGUMENTS ────────────────────────────────────────────────────────────
    /**
     * Indexed by currentItemIndex in initializePlayer; an index past the end gives no VodSource, and
     * headers then come from the intent. Empty until links load: offline playback has none.
     */

    var videoSources: List<VodSource> = emptyList()
    var controller: Any? = null

    // ── PANEL STATE ──────────────────────────────────────────────────────────
    /**
     * The tab the panel was last built with, compared against the requested tab on re-entry.
     */
    var currentTab: PanelTab = PanelTab.SOURCE
    // ── UI STATE ─────────────────────────────────────────────────────────────
    /**
     * The hideUiRunnable hides the controller only while this is true.
     */
    var controlsShown = false
    var isLocked      = false
    /**
     * Holds the panel dialog built by showQualityDialog. Whether it is showing decides if a call
     * toggles the panel or builds a new one.
     */
    // Screen brightness dialog
    var brightnessDialog: Dialog? = null
    // ------------------------------------------------------------
    /*
     * Runs video-on-demand playback for movies and series episodes, with subtitle loading and helpers
     * for language labels. The series fields seasons, currentSeasonIndex (season index) and currentItemIndex
     * (episode index) are shared state: playNextEpisode and playPreviousEpisode move these indexes,
     * then playEpisode rebuilds the title and starts loading the episode. External subtitles are keyed
     * by getCurrentContentId, which includes season and episode for series. Their URL and offset come
     * from the "telsara_prefs" preferences, and the files are cached under cacheDir/ext_subs.
     * loadSubtitleText reads bytes from content, file, local or remote sources and hands them to
     * SubtitleDecoder.decode.
     */

    lateinit var loadingSpinner: ProgressBar
    // ── Controls ──────────────────────────────────────────────────────────────
    var controlsPanelView  : View?                     = null
    var imageButton        : ImageButton?              = null
    /**
     * These views must be bound before parseIntent or showError touch them; reading an unassigned
     * lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var bufferingBar: ProgressBar
    var bufferProgress: Float = 0.3f
    /**
     * Second in the D-pad down order from the progress bar, and used only while visible.
     */
    var autoNextCountdownView: View?                   = null
    /**
     * Only its emptiness is checked here, as a condition for the previous-episode key.
     */
    /**
     * currentSeasonIndex and currentItemIndex point at the playing episode, while lastSeasonIndex
     * picks the season whose episodes are listed.
     */
    // Runtime season data
    var seasons: List<SeasonData> = emptyList()
    /**
     * Index of the playing episode within seasons[currentSeasonIndex].episodes, starting at 0.
     */
    /**
     * The previous-episode key is honoured when this is above zero or currentSeasonIndex is above zero.
     * With index 0 and currentSeasonIndex 0 the key is passed on.
     */
    var currentItemIndex = 0
    /**
     * Copy of currentSeasonIndex, refreshed after every next or previous episode step.
     */
    /**
     * The spinner selection is restored from this index, clamped to the season range. The listener
     * ignores a reselection of this index.
     */
    /**
     * Set to the same index as currentSeasonIndex when the seasons list is built from
     * PlaybackState.
     */
    var lastSeasonIndex    : Int                       = 0
    /**
     * Set to true before an episode switch starts, so other code can tell a switch from a normal
     * end of playback.
     */
    /**
     * While true, savePlaybackProgress returns without saving anything.
     */
    var episodeChanging    : Boolean                      = false
    /**
     * Set to the panel's sync offset label each time the panel is built.
     */
    /**
     * Shows the formatted sync offset; adjustSubtitleOffset rewrites it on every change.
     */
    var subtitleOffsetView : TextView?                    = null
    var playbackRate       : Float                        = 1.0f
    /**
     * Together with seasons, currentItemIndex and currentSeasonIndex, decides whether the next and
     * previous media keys switch episodes or fall back to default handling.
     */
    // Series
    var isSeries           : Boolean                      = false
    var pendingSeekMs      : Int                        = 0
    // ─────────────────────────────────────────────────────────────────────────

    fun hideSystemBars() {
        // API 30 and later use WindowInsetsController; older releases fall back to the deprecated
        // systemUiVisibility flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.systemBars())
                controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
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
        cleaned.removeAll { it.name.startsWith("External") }
        subtitleTracks = cleaned

        var offset = applicationContext
            .getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
            .getInt("vod_ext_sub_offset_$contentId", 0)

        // The label shows the URL without its scheme, cut to 40 characters, plus the offset when
        // it is not zero.
        val shortUrl = extUrl.removePrefix("https://").removePrefix("http://").take(40)
        val label = if (offset != 0)
            "External: $shortUrl (${formatOffset(offset.toLong())})"
        else
            "External: $shortUrl"
        subtitleTracks = subtitleTracks + listOf(VodSubtitle(label, "file://${file.absolutePath}"))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Auto-Next / Episode Navigation
    // ─────────────────────────────────────────────────────────────────────────
    fun playEpisode(ep: EpisodeData) {
        // The title extra, if present, loses a trailing " - S2 E5", so "Show - S2 E5" gives
        // "Show". The currentTitle fallback applies only when the extra is missing.
        val baseName = intent.getStringExtra("vod_title")
            ?.replace(Regex(" - S\\S* E\\S*$"), "")
            ?: currentTitle.replace(Regex(" - S\\S* E\\S*$"), "")
        val currentSeason = seasons.getOrNull(currentSeasonIndex)
        // Falls back to season 1 in the label when currentSeasonIndex is outside seasons.
        currentTitle = "$baseName - S${currentSeason?.seasonNumber ?: 1} E${ep.episodeNumber}"
        titleText?.text = currentTitle
        // Clears the previous stream URL so stale state does not carry over while the new episode
        // loads.
        currentUrl = null

        // Offline playback loads the episode straight away, with no ad: an offline episode's data
        // is its download's content id, which VodEpisodesLoader plays from the device. Online
        // playback first shows an interstitial, and its callback then resolves the episode's
        // links through loadStream.
        if (intent.getBooleanExtra("extra_offline", false)) {
            lifecycleScope.launch {
                VodEpisodesLoader(this@VodPlayerActivity, ep.data).run()
            }
        } else {
            AnalyticsHelper.showInterstitial(this) { loadStream(ep.data) }
        }
    }

    fun playNextEpisode() {
        savePlaybackProgress()
        episodeChanging = true
        hideAutoNextOverlay()
        // Returns before touching lastSeasonIndex when the season index is out of range.
        val currentSeason = seasons.getOrNull(currentSeasonIndex) ?: return
        val episodes = currentSeason.episodes
        // Moves to the next episode in the same season. After the season's last episode it moves
        // to the first episode of the next season. At the last episode of the last season nothing
        // plays.
        if (currentItemIndex < episodes.size - 1) {
            currentItemIndex++
            playEpisode(episodes[currentItemIndex])
        } else if (currentSeasonIndex < seasons.size - 1) {
            currentSeasonIndex++
            currentItemIndex = 0
            val nextSeason = seasons.getOrNull(currentSeasonIndex)
            nextSeason?.episodes?.firstOrNull()?.let { playEpisode(it) }
        }
        lastSeasonIndex = currentSeasonIndex
    }

    fun playPreviousEpisode() {
        savePlaybackProgress()
        episodeChanging = true
        // Mirror of playNextEpisode. From the first episode of a season it jumps to the last
        // episode of the previous season.
        if (currentItemIndex > 0) {
            currentItemIndex--
            playEpisode(seasons[currentSeasonIndex].episodes[currentItemIndex])
        } else if (currentSeasonIndex > 0) {
            currentSeasonIndex--
            val prevSeason = seasons[currentSeasonIndex]
            if (prevSeason.episodes.isNotEmpty()) {
                currentItemIndex = prevSeason.episodes.size - 1
                playEpisode(prevSeason.episodes[currentItemIndex])
            }
        }
        lastSeasonIndex = currentSeasonIndex
    }

    /**
     * Example: with 10 episodes and currentItemIndex 9, the first test fails, and the result is
     * true only if another season follows.
     */
    fun hasMoreEpisodes(): Boolean {
        if (!isSeries || seasons.isEmpty()) return false
        val currentSeason = seasons.getOrNull(currentSeasonIndex) ?: return false
        return currentItemIndex < currentSeason.episodes.size - 1
                || currentSeasonIndex < seasons.size - 1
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
        return SubtitleDecoder.decode(bytes, encoding, lang)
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

    // ------------------------------------------------------------
    /*
     * An on-demand video player activity built on the ExoPlayer held in exoPlayer, which every player
     * action reads and skips when it is null. It tracks series and episode state, subtitle entries and
     * season data for the player and its drawer. Its context is always forced to an English locale.
     * Watch progress is read on the main thread and written to the database on an IO coroutine.
     * Removing an external subtitle clears its files and preferences, turns off text tracks and
     * reloads the current URL at the same position.
     */

    /**
     * On a TV, receives the id of the view focused inside the player view at the time of each
     * key-down.
     */
    var pendingSeekOffset: Int = 0
    lateinit var categoryTitleView: TextView
    // The player settings ("telsara_prefs"), opened lazily below.
    val playerSettings by lazy { SubtitlePrefs.prefs(this) }
    /**
     * Stored content (downloads, favourites, watch history) that the progress save and resume
     * steps read and write; built on first use.
     */
    val repository: ContentRepository by lazy { ContentRepository(this) }
    /**
     * Deletes the plain and gzipped forms of both the processed and raw subtitle files, plus the
     * stored URL and offset preferences. With no content id it does nothing. With no currentUrl it
     * returns after clearing, without reloading the item or showing the toast.
     */
    fun removeExternalSubtitle() {
        val contentId = getCurrentContentId() ?: return
        val file = getExtSubFile(contentId, false)
        val fileGz = getExtSubFile(contentId, true)
        val rawFile = getRawExtSubFile(contentId, false)
        val rawFileGz = getRawExtSubFile(contentId, true)
        if (file.exists()) file.delete()
        if (fileGz.exists()) fileGz.delete()
        if (rawFile.exists()) rawFile.delete()
        if (rawFileGz.exists()) rawFileGz.delete()
        applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("vod_ext_sub_url_$contentId")
            .remove("vod_ext_sub_offset_$contentId")
            .apply()
        subtitleTracks = subtitleTracks.filterNot { it.name.contains("External") }.toMutableList()
        exoPlayer?.let { p ->
            try {
                // Clears text overrides and disables the text type so no subtitle track stays
                // selected. A failure here is caught rather than thrown, so the reload below
                // still runs.
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            } catch (e: Throwable) { Result.failure<Unit>(e) }
        }
        // A negative position falls back to 0, so the reload starts at the beginning instead of at
        // an invalid offset.
        val pos = exoPlayer?.currentPosition?.takeIf { it >= 0L } ?: 0L
        val url = currentUrl ?: return
        val item = buildMediaItem(url)
        exoPlayer?.setMediaItem(item, pos)
        exoPlayer?.prepare()
        Toast.makeText(this, "External subtitle removed", Toast.LENGTH_SHORT).show()
    }

    /**
     * All player and intent values are read before the coroutine is launched, because ExoPlayer
     * must be accessed from its application thread.
     */
    fun savePlaybackProgress() {
        if (episodeChanging) return
        val p = exoPlayer ?: return
        val positionMs = p.currentPosition
        val durationMs = p.duration
        val title = currentTitle
        val isOffline = intent.getBooleanExtra("extra_offline", false)
        // The progress key comes from movie_url, then vod_url, then extra_content_id. If none is
        // present, nothing is saved.
        val rawUrl = intent.getStringExtra("movie_url")
            ?: intent.getStringExtra("vod_url")
            ?: intent.getStringExtra("extra_content_id")
            ?: return
        // Offline entries are stored under a prefixed key, so "abc" becomes "offline:abc" and is
        // kept separate from the streamed entry.
        val movieUrl = if (isOffline) "offline:$rawUrl" else rawUrl
        val posterUrl = intent.getStringExtra("poster_url")
        val series = isSeries
        val (season, episode) = getSeasonEpisode()
        // A movie is always saved as Movie. A series with no type, or one marked Movie, is saved
        // as TvSeries. Otherwise the stored tvType is kept.
        val resolvedTvType = when {
            !series -> TvType.Movie
            tvType == null || tvType == TvType.Movie -> TvType.TvSeries
            else -> tvType!!
        }
        val epIndex = currentItemIndex
        val subtitleIdx = getSelectedTrackPosition(p, C.TRACK_TYPE_TEXT)
        val audioIdx = getSelectedTrackPosition(p, C.TRACK_TYPE_AUDIO)
        val videoIdx = getSelectedTrackPosition(p, C.TRACK_TYPE_VIDEO)
        val totalMs = durationMs
        val watchedMs = positionMs
        // An empty title skips the save even though every value above has already been read.
        if (title.isEmpty()) return
        // VodProgressSaveCoroutine turns the season and episode indices into their numbers, clears
        // the entry in the last 30 s and saves it past the first 10 s; the four indices land in the
        // row's source, subtitle, audio and quality columns in that order.
        val seasonIdx = currentSeasonIndex
        CoroutineScope(Dispatchers.IO).launch {
            VodProgressSaveCoroutine(series, this@VodPlayerActivity, seasonIdx, epIndex, totalMs, watchedMs, movieUrl, title, posterUrl ?: "", currentSourceIndex, subtitleIdx, audioIdx, videoIdx).run()
        }
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // The locale is set on the incoming override so that later configuration changes stay
        // English as well.
        overrideConfiguration?.setLocale(Locale.ENGLISH)
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun attachBaseContext(newBase: Context) {
        val base = LocaleWrapper.wrap(newBase)
        // The base configuration is copied rather than edited. Locale.ENGLISH also gives a
        // left-to-right layout direction.
        val config = Configuration(base.resources.configuration).apply {
            setLocale(Locale.ENGLISH)
            setLayoutDirection(Locale.ENGLISH)
        }
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    fun seekBy(ms: Long) {
        val player = exoPlayer ?: return
        val duration = player.duration
        // The lower bound is always 0. The upper bound applies only when the duration is known.
        // For example, position 590000 plus 30000 with duration 600000 seeks to 600000.
        val target = (player.currentPosition + ms).coerceAtLeast(0L)
        player.seekTo(if (duration > 0) target.coerceAtMost(duration) else target)
    }

    fun applyDrawerWindow(dialog: Dialog) {
        val window = dialog.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dm = resources.displayMetrics
        val wp = window.attributes
        // The width is 60% of the screen, clamped to 300–380 dp. For example, 1920 px at density 2
        // gives 1152, which is clamped to 760.
        wp.width = (dm.widthPixels * 0.60f).toInt().coerceIn((300 * dm.density).toInt(), (380 * dm.density).toInt())
        wp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = wp
        window.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
        window.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
    }

    fun updateSeasonSpinner() {
        // With no seasons, a plain "Episodes" title replaces the spinner, and the list is still
        // refreshed.
        if (seasons.isEmpty()) {
            seasonSpinner?.visibility = android.view.View.GONE
            categoryTitleView?.text = "Episodes"
            categoryTitleView?.visibility = android.view.View.VISIBLE
            refreshChannelList()
            return
        }

        seasonSpinner?.visibility = android.view.View.VISIBLE
        categoryTitleView?.visibility = android.view.View.GONE

        val labels = seasons.map { "Season ${it.seasonNumber}" }
        val adapter = ArrayAdapter(this, R.layout.simple_spinner_item_white, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        seasonSpinner?.adapter = adapter

        // The listener is detached before setSelection, so the programmatic selection cannot act
        // as a user choice.
        seasonSpinner?.onItemSelectedListener = null

        seasonSpinner?.setSelection(lastSeasonIndex.coerceIn(0, seasons.lastIndex), false)

        seasonSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Reselecting the current season does nothing.
                if (position == lastSeasonIndex) return

                if (seasons.isNotEmpty() && position in seasons.indices) {
                    lastSeasonIndex = position
                    refreshChannelList()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The list is refreshed after the spinner has been rebuilt, so it matches the restored
        // season.
        refreshChannelList()
    }

    // ------------------------------------------------------------
    /*
     * Intercepts every key event before the focused view sees it and decides, for each key-down,
     * whether to consume it with a custom action or hand it to the default dispatch. The route depends
     * on shared state checked in order: whether the audioButton view is showing, whether the start
     * drawer is open, and whether the player controller is fully visible. D-pad keys move focus
     * between the controller's buttons along a fixed grid of view ids. Media keys call the seek, play,
     * pause and episode helpers declared elsewhere in the class. Along the way the ids of focus
     * targets are written into integer fields that other code in the class can read.
     */

    // This part of the VOD player activity covers remote and keyboard key handling: it routes
    // D-pad and media keys to the player controls, the drawer and the focusable buttons, and it
    // maps seek, play, pause and episode keys to their actions.
    // Members used here and declared elsewhere in the class:
    //   fun hasMoreEpisodes(): Boolean
    //   fun playNextEpisode()
    //   fun playPreviousEpisode()
    //   fun seekBy(offset: Long)
    //   fun centerButton(): View?
    //   fun onBackPressed()
    /**
     * When visible, this is the first target of D-pad down and takes priority over captionsButton.
     */
    // A field, not a property: a setter would clash with Activity.setContentView(View).
    @JvmField var contentView: View? = null
    var captionsButton: View? = null
    /**
     * Returning true consumes the event. Any path that neither returns true nor returns super's
     * result falls out of the when and reaches the final super call, so an unmatched focus id
     * still gets the framework's normal focus search. Only key-down events are customized; key-up
     * events always go to the default dispatch.
     */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Copied to a local so the null checks below can smart-cast; a mutable property cannot be
        // smart-cast between the check and its use.
        val player = exoPlayer

        // On a TV, remember the id of the focused view when it lies inside the player view.
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            // Any failure while reading the UI mode counts as not a TV. Focus recording is then
            // skipped instead of breaking key dispatch.
            val isTelevision =
                    try {
                        val uiManager =
                                getSystemService(
                                        android.content.Context.UI_MODE_SERVICE
                                ) as? android.app.UiModeManager
                        uiManager?.currentModeType ==
                                android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                    } catch (e: Exception) {
                        false
                    }
            if (isTelevision) {
                val currentFocus = currentFocus
                // Focus on the player view itself is ignored; only a descendant's id is recorded.
                if (currentFocus != null && currentFocus != playerView) {
                    var isChildOfPlayer = false
                    var parent = currentFocus as android.view.View
                    // Walks up the parent chain until it reaches playerView or a parent that is
                    // not a View, which ends the hierarchy. For example, focus on the fast-forward
                    // button nested in the controller layout climbs through its containers, meets
                    // playerView and sets the flag.
                    while (!isChildOfPlayer) {
                        if (parent == playerView) {
                            isChildOfPlayer = true
                        } else {
                            val nextParent = parent.parent
                            if (nextParent is android.view.View) {
                                parent = nextParent
                            } else {
                                break
                            }
                        }
                    }
                    if (isChildOfPlayer) {
                        // The id is stored before the key is routed below, so it reflects focus as
                        // it was when the key was pressed.
                        pendingSeekOffset = currentFocus.id
                    }
                }
            }
        }

        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            // While this view is visible, keys go straight to the default handling.
            audioButton?.let { popup ->
                if (popup.visibility == android.view.View.VISIBLE) {
                    return super.dispatchKeyEvent(event)
                }
            }
            // Each branch either returns or falls through to the super call at the end. A D-pad
            // branch whose drawer or focus conditions match nothing also falls through.
            when (event.keyCode) {
                // Back and Escape are always consumed and routed to onBackPressed, so the default
                // dispatch never sees them.
                android.view.KeyEvent.KEYCODE_BACK, android.view.KeyEvent.KEYCODE_ESCAPE -> {
                    onBackPressed()
                    return true
                }
                // Rewind and fast-forward pass a fixed 10000 to seekBy, then reveal the controller
                // so the new position shows on the progress bar.
                android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    seekBy(-10000L)
                    playerView.showController()
                    return true
                }
                android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    seekBy(10000L)
                    playerView.showController()
                    return true
                }
                // Consumed only when another episode follows. Otherwise, for example on a film,
                // the key goes to the default dispatch.
                android.view.KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    if (isSeries && hasMoreEpisodes()) {
                        playNextEpisode()
                        return true
                    }
                    return super.dispatchKeyEvent(event)
                }
                // Requires a series with at least one season and either a nonzero currentItemIndex
                // or a nonzero currentSeasonIndex.
                android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    if (isSeries && seasons.isNotEmpty() &&
                                    (currentItemIndex > 0 || currentSeasonIndex > 0)
                    ) {
                        playPreviousEpisode()
                        return true
                    }
                    return super.dispatchKeyEvent(event)
                }
                // With the drawer open, up falls through, so the drawer's own focus handling moves
                // between its items.
                android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        // When the controller is hidden, the first press only reveals it and
                        // focuses the center control.
                        if (!playerView.isControllerFullyVisible) {
                            val target = centerButton()
                            lastFocusedViewId = target?.id ?: -1
                            playerView.showController()
                            target?.requestFocus()
                            return true
                        } else {
                            // Called again even when the controller is already visible, so it
                            // stays shown while focus moves.
                            playerView.showController()
                            val currentFocusId = currentFocus?.id
                            when {
                                // Up moves focus one row at a time: from the bottom button row to
                                // the progress bar, from the progress bar to the center control,
                                // and from the transport row to the top row. For example, focus on
                                // btn_subtitle goes to exo_progress.
                                currentFocusId == R.id.btn_quality ||
                                        currentFocusId == R.id.btn_subtitle ||
                                        currentFocusId == R.id.btn_mic ||
                                        currentFocusId == R.id.btn_download ||
                                        currentFocusId == R.id.btn_channel_list -> {
                                    val target =
                                            playerView.findViewById<View>(
                                                    androidx.media3.ui.R.id.exo_progress
                                            )
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == androidx.media3.ui.R.id.exo_progress -> {
                                    val target = centerButton()
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == R.id.btn_prev_episode ||
                                        currentFocusId == androidx.media3.ui.R.id.exo_rew -> {
                                    val target = backButton
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == R.id.btn_center_play ||
                                        currentFocusId == R.id.btn_center_pause -> {
                                    val target = aspectRatioButton
                                    target?.requestFocus()
                                    return true
                                }
                                // The right end of the transport row goes up to picture-in-picture
                                // only when that button is visible and focusable. Otherwise it
                                // goes to the aspect-ratio button.
                                currentFocusId == androidx.media3.ui.R.id.exo_ffwd ||
                                        currentFocusId == R.id.btn_next_episode -> {
                                    // The picture-in-picture button when it can take focus
                                    val pipButton = playerView.findViewById<View>(R.id.btn_pip)
                                    val target =
                                            if (pipButton != null &&
                                                            pipButton.visibility ==
                                                                    android.view.View.VISIBLE &&
                                                            pipButton.isFocusable
                                            )
                                                    pipButton
                                            else aspectRatioButton
                                    target?.requestFocus()
                                    return true
                                }
                                // Up from the top row has nowhere further to go, so it hides the
                                // controller and consumes the key.
                                currentFocusId == R.id.btn_back ||
                                        currentFocusId == R.id.btn_aspect_ratio ||
                                        currentFocusId == R.id.btn_pip ||
                                        currentFocusId == R.id.btn_downloads_queue -> {
                                    playerView.hideController()
                                    return true
                                }
                            }
                        }
                    }
                }
                // Mirrors the up mapping in reverse: top row to transport row, transport row to
                // progress bar, progress bar to bottom row. Down from the bottom row hides the
                // controller.
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        if (!playerView.isControllerFullyVisible) {
                            // Parsed as contentView when visible, otherwise captionsButton; the
                            // null ?: places the fallback inside the else branch only.
                            val target =
                                    if (contentView?.visibility == android.view.View.VISIBLE)
                                            contentView
                                    else null
                                            ?: captionsButton
                            lastFocusedViewId = target?.id ?: -1
                            playerView.showController()
                            target?.requestFocus()
                            return true
                        } else {
                            playerView.showController()
                            val currentFocusId = currentFocus?.id
                            when {
                                // Down from back lands on rewind, from aspect ratio on the center
                                // control, and from picture-in-picture or the downloads queue on
                                // fast-forward, which keeps each column aligned.
                                currentFocusId == R.id.btn_back -> {
                                    val target =
                                            playerView.findViewById<View>(
                                                    androidx.media3.ui.R.id.exo_rew
                                            )
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == R.id.btn_aspect_ratio -> {
                                    val target = centerButton()
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == R.id.btn_pip ||
                                        currentFocusId == R.id.btn_downloads_queue -> {
                                    val target =
                                            playerView.findViewById<View>(
                                                    androidx.media3.ui.R.id.exo_ffwd
                                            )
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == R.id.btn_prev_episode ||
                                        currentFocusId == androidx.media3.ui.R.id.exo_rew ||
                                        currentFocusId == R.id.btn_center_play ||
                                        currentFocusId == R.id.btn_center_pause ||
                                        currentFocusId == androidx.media3.ui.R.id.exo_ffwd ||
                                        currentFocusId == R.id.btn_next_episode -> {
                                    val target =
                                            playerView.findViewById<View>(
                                                    androidx.media3.ui.R.id.exo_progress
                                            )
                                    target?.requestFocus()
                                    return true
                                }
                                currentFocusId == androidx.media3.ui.R.id.exo_progress -> {
                                    // The order is contentView, then autoNextCountdownView, each
                                    // only while visible, then captionsButton. For example, with
                                    // contentView gone and the countdown showing, focus goes to
                                    // the countdown.
                                    val target =
                                            if (contentView?.visibility == android.view.View.VISIBLE)
                                                    contentView
                                            else null
                                                    ?: if (autoNextCountdownView?.visibility ==
                                                                    android.view.View.VISIBLE
                                                    )
                                                            autoNextCountdownView
                                                    else null
                                                            ?: captionsButton
                                    target?.requestFocus()
                                    return true
                                }
                                // Down from the bottom row hides the controller, the opposite end
                                // of the up mapping.
                                currentFocusId == R.id.btn_quality ||
                                        currentFocusId == R.id.btn_subtitle ||
                                        currentFocusId == R.id.btn_mic ||
                                        currentFocusId == R.id.btn_download ||
                                        currentFocusId == R.id.btn_channel_list -> {
                                    playerView.hideController()
                                    return true
                                }
                            }
                        }
                    }
                }
                // When a controller button other than the progress bar has focus, left only keeps
                // the controller shown and falls through. The default dispatch then moves focus to
                // the neighbouring button.
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        if (playerView.isControllerFullyVisible &&
                                        currentFocus != null &&
                                        currentFocus != playerView &&
                                        currentFocus?.id != androidx.media3.ui.R.id.exo_progress
                        ) {
                            playerView.showController()
                        } else {
                            // In every other case, including a hidden controller or a focused
                            // progress bar, left seeks by -10000 and leaves focus on the progress
                            // bar. Repeated presses therefore keep taking this seek branch.
                            seekBy(-10000L)
                            lastFocusedViewId = androidx.media3.ui.R.id.exo_progress
                            playerView.showController()
                            val target =
                                    playerView.findViewById<View>(
                                            androidx.media3.ui.R.id.exo_progress
                                    )
                            target?.requestFocus()
                            return true
                        }
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // With the drawer open, right closes it and returns focus to the player. The
                    // exception is the seasons spinner, where the key goes to the spinner's
                    // default handling.
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        if (currentFocus?.id == R.id.spinner_seasons_player) {
                            return super.dispatchKeyEvent(event)
                        }
                        drawerLayout.closeDrawer(Gravity.START)
                        playerView.requestFocus()
                        return true
                    } else {
                        // Same split as left: on a button other than the progress bar, right falls
                        // through to default focus movement. Otherwise it seeks by 10000 and
                        // focuses the progress bar.
                        if (playerView.isControllerFullyVisible &&
                                        currentFocus != null &&
                                        currentFocus != playerView &&
                                        currentFocus?.id != androidx.media3.ui.R.id.exo_progress
                        ) {
                            playerView.showController()
                        } else {
                            seekBy(10000L)
                            lastFocusedViewId = androidx.media3.ui.R.id.exo_progress
                            playerView.showController()
                            val target =
                                    playerView.findViewById<View>(
                                            androidx.media3.ui.R.id.exo_progress
                                    )
                            target?.requestFocus()
                            return true
                        }
                    }
                }
                // The three Enter keys share one action. With the drawer open they fall through,
                // so drawer items can be selected.
                android.view.KeyEvent.KEYCODE_ENTER,
                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        // When a controller button has focus, the key falls through to super, so
                        // the button receives its click.
                        if (playerView.isControllerFullyVisible) {
                            // Play/pause is toggled only while the player or the progress bar has focus
                            if (currentFocus == null ||
                                            currentFocus == playerView ||
                                            currentFocus?.id == androidx.media3.ui.R.id.exo_progress
                            ) {
                                if (player != null) {
                                    if (player.isPlaying) player.pause() else player.play()
                                }
                                playerView.showController()
                                return true
                            }
                        } else {
                            // With the controller hidden, the first press only reveals it,
                            // focusing the center control or, if none is found, the mic button.
                            // Playback state is not changed.
                            val target =
                                    centerButton() ?: playerView.findViewById<View>(R.id.btn_mic)
                            lastFocusedViewId = target?.id ?: -1
                            playerView.showController()
                            target?.requestFocus()
                            return true
                        }
                    }
                }
                // The dedicated media keys act regardless of drawer or controller state. They are
                // always consumed, even when the player is null.
                android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    if (player != null) {
                        if (player.isPlaying) player.pause() else player.play()
                    }
                    return true
                }
                android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    player?.play()
                    return true
                }
                android.view.KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    player?.pause()
                    return true
                }
            }
        }

        // Reached by key-up events and by every key-down that no branch consumed.
        return super.dispatchKeyEvent(event)
    }

    // ------------------------------------------------------------
    /*
     * Builds a settings panel for the player as a Dialog docked to the right edge, then shows it.
     * Calling the method again while the panel is open does one of two things: it closes the panel if
     * the same tab is asked for, or it passes the new tab to the stored controller. So only one such
     * panel is built at a time. The tab click listeners, the focus listener, the controller, the
     * adapter and the show listener all share one mutable active-tab cell and one options list. The
     * subtitle-style controls are seeded from SubtitlePrefs before their listeners attach. The options
     * are filled, and the dismiss and show listeners are set, before show() is called.
     */

    /**
     * showQualityDialog dismisses this and subtitleDialog before building its own panel.
     */
    // Settings dialog
    // Dialog references
    var settingsDialog: Dialog? = null
    /**
     * Created along with the panel's views. When the panel is already showing on another tab, the
     * requested tab is passed to its invoke.
     */
    var qualityChangeHandler: PlayerController? = null

    fun showQualityDialog(tab: PanelTab) {

        // Without a player nothing is built, because the adapter, controller and listeners all
        // take it as a non-null value.
        val player = exoPlayer ?: return
        // Re-entry while showing: asking for the same tab closes the panel, and asking for a
        // different tab switches in place without rebuilding.
        if (brightnessDialog?.isShowing == true) {
            if (currentTab == tab) {
                brightnessDialog?.dismiss()
            } else {
                qualityChangeHandler?.invoke(tab)
            }
            return
        }
        // Closes any other player dialog so that it does not sit over or under the new panel.
        settingsDialog?.dismiss()
        subtitleDialog?.dismiss()

        val dialog = Dialog(this)
        // Stored before show() so that a second call made while this panel is open takes the
        // toggle path above.
        brightnessDialog = dialog
        currentTab = tab

        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_quality_selection)

        val window = dialog.window
        // If the dialog has no window, sizing and placement are skipped and the dialog keeps its
        // default layout.
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val dm = resources.displayMetrics
            val params = window.attributes

            // Any failure while reading the UI mode is treated as not a TV, so sizing falls back
            // to the screen-width rules.
            val isTV = try {
                val uiManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                uiManager != null && uiManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            } catch (e: Exception) {
                false
            }

            // Example: a 1920 px wide TV gives 864 px; a tablet (smallest width of at least 600
            // dp) 1600 px wide gives 880 px; a 1080 px phone gives 918 px.
            val widthRatio = when {
                isTV -> 0.45f
                resources.configuration.smallestScreenWidthDp >= 600 -> 0.55f
                else -> 0.85f
            }

            params.width = (dm.widthPixels * widthRatio).toInt()
            // Full height combined with END gravity makes the panel sit as a side drawer.
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = params
            window.setGravity(Gravity.END)
            window.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
        }

        val tabAudio = dialog.findViewById<View>(R.id.tab_audio)
        val tabSubtitles = dialog.findViewById<View>(R.id.tab_subtitles)
        val tabQuality = dialog.findViewById<View>(R.id.tab_quality)
        val tabSubtitleStyle = dialog.findViewById<View>(R.id.tab_subtitle_style)
        val rvQualityOptions = dialog.findViewById<RecyclerView>(R.id.rv_quality_options)
        val layoutSubtitleStyling = dialog.findViewById<View>(R.id.layout_subtitle_styling)
        val layoutListContainer = dialog.findViewById<View>(R.id.layout_list_container)
        val layoutTopSubtitleSync = dialog.findViewById<View>(R.id.layout_top_subtitle_sync)
        val tvTopSyncOffset = dialog.findViewById<TextView>(R.id.tv_top_sync_offset)
        val btnTopSyncM500 = dialog.findViewById<View>(R.id.btn_top_sync_m500)
        val btnTopSyncM100 = dialog.findViewById<View>(R.id.btn_top_sync_m100)
        val btnTopSyncReset = dialog.findViewById<View>(R.id.btn_top_sync_reset)
        val btnTopSyncP100 = dialog.findViewById<View>(R.id.btn_top_sync_p100)
        val btnTopSyncP500 = dialog.findViewById<View>(R.id.btn_top_sync_p500)

        // Kept on the activity so that code outside this method can reach the same label the sync
        // buttons update.
        this.subtitleOffsetView = tvTopSyncOffset
        tvTopSyncOffset?.text = formatOffset(currentPositionMs.toLong())

        // The integer chooses which sync action the shared listener class runs; all five buttons
        // write to the same label.
        btnTopSyncM500?.setOnClickListener(SubtitleSyncClickListener(0, tvTopSyncOffset, this))
        btnTopSyncM100?.setOnClickListener(SubtitleSyncClickListener(1, tvTopSyncOffset, this))
        btnTopSyncReset?.setOnClickListener(SubtitleSyncClickListener(2, tvTopSyncOffset, this))
        btnTopSyncP100?.setOnClickListener(SubtitleSyncClickListener(3, tvTopSyncOffset, this))
        btnTopSyncP500?.setOnClickListener(SubtitleSyncClickListener(4, tvTopSyncOffset, this))

        // One mutable cell shared by every listener, the adapter and the controller, so a tab
        // change made through any one of them is seen by all the others.
        val activeTabRef = Ref.ObjectRef<PanelTab>().apply { element = tab }
        // The adapter receives this same list instance, so the later population step and the
        // listeners change what it holds.
        val optionsList = ArrayList<AbstractViewBase>()
        val optionsAdapter = QualityOptionAdapter2(optionsList, this, activeTabRef, player, dialog)
        rvQualityOptions.layoutManager = LinearLayoutManager(this)
        rvQualityOptions.adapter = optionsAdapter

        this.qualityChangeHandler = PlayerController(tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, layoutListContainer, layoutSubtitleStyling, layoutTopSubtitleSync, tvTopSyncOffset, player, rvQualityOptions, optionsAdapter, this, optionsList, activeTabRef)

        // The final index, 0 to 3, tells each listener instance which of the four tabs it is
        // attached to.
        tabAudio?.setOnClickListener(VodControlClickListener(activeTabRef, this, tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, optionsList, player, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, optionsAdapter, tvTopSyncOffset, 0))
        tabSubtitles?.setOnClickListener(VodControlClickListener(activeTabRef, this, tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, optionsList, player, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, optionsAdapter, tvTopSyncOffset, 1))
        tabQuality?.setOnClickListener(VodControlClickListener(activeTabRef, this, tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, optionsList, player, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, optionsAdapter, tvTopSyncOffset, 2))
        tabSubtitleStyle?.setOnClickListener(VodControlClickListener(activeTabRef, this, tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, optionsList, player, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, optionsAdapter, tvTopSyncOffset, 3))

        // A single listener instance is shared by all four tabs.
        val focusListener = TabFocusListener(tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, layoutListContainer, layoutSubtitleStyling, layoutTopSubtitleSync, tvTopSyncOffset, player, rvQualityOptions, optionsAdapter, this, optionsList, activeTabRef)
        tabAudio?.onFocusChangeListener = focusListener
        tabSubtitles?.onFocusChangeListener = focusListener
        tabQuality?.onFocusChangeListener = focusListener
        tabSubtitleStyle?.onFocusChangeListener = focusListener

        // Qui vengono inizializzati tutti i controlli interattivi dello stile della didascalia
        dialog.findViewById<View>(R.id.dialog_btn_font_default)?.setOnClickListener(VodPlayerControlListener(this, 26))
        dialog.findViewById<View>(R.id.dialog_btn_font_sans)?.setOnClickListener(VodPlayerControlListener(this, 27))
        dialog.findViewById<View>(R.id.dialog_btn_font_serif)?.setOnClickListener(VodPlayerControlListener(this, 28))
        dialog.findViewById<View>(R.id.dialog_btn_font_mono)?.setOnClickListener(SubtitleStyleClickListener(this, 1))

        // Text size maps to the bar as progress = (size − 0.5) × 100, clamped to 0–250. A size of
        // 1.0 gives progress 50 and a label of "100%"; 0.5 gives 0.
        val seekTextSize = dialog.findViewById<SeekBar>(R.id.dialog_seek_text_size)
        val tvSizeVal = dialog.findViewById<TextView>(R.id.dialog_tv_size_val)
        val curSize = SubtitlePrefs.textScale(this)
        seekTextSize?.progress = ((curSize - 0.5f) * 100).toInt().coerceIn(0, 250)
        tvSizeVal?.let { it.text = "${(curSize * 100).toInt()}%" }
        // The last argument picks which preference the shared seek listener updates: 0 text size,
        // 1 text opacity, 2 background opacity, 3 position.
        seekTextSize?.setOnSeekBarChangeListener(SubtitleSeekListener(tvSizeVal, this, 0))

        dialog.findViewById<View>(R.id.dialog_color_white)?.setOnClickListener(SubtitleStyleClickListener(this, 0))
        dialog.findViewById<View>(R.id.dialog_color_yellow)?.setOnClickListener(VodPlayerControlListener(this, 18))
        dialog.findViewById<View>(R.id.dialog_color_cyan)?.setOnClickListener(VodPlayerControlListener(this, 19))
        dialog.findViewById<View>(R.id.dialog_color_green)?.setOnClickListener(VodPlayerControlListener(this, 20))
        dialog.findViewById<View>(R.id.dialog_color_red)?.setOnClickListener(VodPlayerControlListener(this, 21))
        dialog.findViewById<View>(R.id.dialog_color_blue)?.setOnClickListener(VodPlayerControlListener(this, 22))

        val seekTextOpacity = dialog.findViewById<SeekBar>(R.id.dialog_seek_text_opacity)
        val tvOpacityVal = dialog.findViewById<TextView>(R.id.dialog_tv_opacity_val)
        val curTextOpacity = SubtitlePrefs.textOpacity(this)
        // An opacity of 0.8 gives progress 80 and "80%". The bar is clamped to 0–100, but the
        // label shows the stored value unclamped.
        seekTextOpacity?.progress = (curTextOpacity * 100).toInt().coerceIn(0, 100)
        tvOpacityVal?.let { it.text = "${(curTextOpacity * 100).toInt()}%" }
        seekTextOpacity?.setOnSeekBarChangeListener(SubtitleSeekListener(tvOpacityVal, this, 1))

        dialog.findViewById<View>(R.id.dialog_bg_none)?.setOnClickListener(VodPlayerControlListener(this, 23))
        dialog.findViewById<View>(R.id.dialog_bg_outline)?.setOnClickListener(VodPlayerControlListener(this, 24))
        dialog.findViewById<View>(R.id.dialog_bg_shadow)?.setOnClickListener(VodPlayerControlListener(this, 25))

        val seekBgOpacity = dialog.findViewById<SeekBar>(R.id.dialog_seek_bg_opacity)
        val tvBgOpacityVal = dialog.findViewById<TextView>(R.id.dialog_tv_bg_opacity_val)
        val curBgOpacity = SubtitlePrefs.backgroundOpacity(this)
        seekBgOpacity?.progress = (curBgOpacity * 100).toInt().coerceIn(0, 100)
        tvBgOpacityVal?.let { it.text = "${(curBgOpacity * 100).toInt()}%" }
        seekBgOpacity?.setOnSeekBarChangeListener(SubtitleSeekListener(tvBgOpacityVal, this, 2))

        val seekPosOffset = dialog.findViewById<SeekBar>(R.id.dialog_seek_position_offset)
        val tvPosVal = dialog.findViewById<TextView>(R.id.dialog_tv_position_val)
        val curPosOffset = SubtitlePrefs.positionOffset(this)
        // The position offset is stored as an integer percent and used as progress directly; only
        // the bar is clamped, not the label.
        seekPosOffset?.progress = curPosOffset.coerceIn(0, 100)
        tvPosVal?.let { it.text = "${curPosOffset}%" }
        seekPosOffset?.setOnSeekBarChangeListener(SubtitleSeekListener(tvPosVal, this, 3))

        // Fills the options list for the starting tab before the dialog is shown.
        refreshOptionsPanel(optionsList, player, tabAudio, activeTabRef, tabSubtitles, tabQuality, tabSubtitleStyle, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, this, optionsAdapter, tvTopSyncOffset)

        // The dismiss listener receives the sync label and this dialog instance: the activity lets
        // go of both only while they are still this panel's, so a newer panel keeps its own.
        dialog.setOnDismissListener {
            if (brightnessDialog === dialog) brightnessDialog = null
            if (subtitleOffsetView === tvTopSyncOffset) subtitleOffsetView = null
        }

        // The show listener is given the requested tab along with the shared cell, so it can apply
        // the starting tab once the window is visible.
        dialog.setOnShowListener {
            switchTab(activeTabRef, this, tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, optionsList, player, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, optionsAdapter, tvTopSyncOffset, tab)
        }

        dialog.show()
    }
    // ------------------------------------------------------------
    /*
     * Builds and starts a media3 ExoPlayer for a video-on-demand stream, and keeps the centre
     * play/pause buttons and their D-pad focus links matching the player's state. initializePlayer
     * tears down any previous player and builds an OkHttp-backed data source whose headers come from
     * the VodSource chosen by currentItemIndex, or from intent extras when there is none. It then sets
     * audio and subtitle track preferences from shared preferences, picks a media source (a merged
     * video and audio pair for some offline files) and decides how playback starts. It resumes from
     * resumePosition, from a saved PlaybackState, or from the start, or it hands off to
     * loadProgressAndPlay in a coroutine. centerButton and setPlayingState read the player's playing
     * state, so they give current answers only after initializePlayer has assigned exoPlayer.
     */

    // Playback start-up for VodPlayerActivity: releasing any old player, building the HTTP data
    // source, headers and track selection, resuming or starting the stream, and the helpers that
    // show or hide the centre buttons.
    // Members used here but declared in other parts of the class:
    //   fun applySubtitleStyle()
    //   fun buildMediaItem(url: String): MediaItem
    //   fun getSeasonEpisode(): Pair<Int, Int>
    //   fun showError(message: String)
    val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * One-shot start position: initializePlayer clears it before seeking, so a later rebuild of
     * the player does not seek there again.
     */
    @JvmField var resumePosition: Long? = null
    /**
     * Saved progress, consulted only when resumePosition is null or not positive.
     */
    var currentStream: progress.PlaybackState? = null
    /**
     * When true and no resume data exists, playback starts at once without looking up saved
     * progress.
     */
    var hasSubtitlesLoaded = false
    var playerController: PlayerController? = null
    /**
     * These three indices all being -1 marks them as unset, and initializePlayer then copies them
     * from the saved PlaybackState.
     */
    var selectedSourceIndex = 0
    /**
     * In these indices, -1 means nothing is selected. loadStream sets all three to -1 before a new
     * stream loads.
     */
    var selectedAudioIndex = -1
    var selectedSubtitleIndex = -1
    fun initializePlayer() {
        // Building a player for an activity that is closing would attach it to views that are
        // going away.
        if (isFinishing || isDestroyed) return
        
        episodeChanging = false
        
        val url = currentUrl
        if (url.isNullOrEmpty()) {
            showError("No stream URL provided")
            return
        }

        // Failures while releasing the old player are caught and do not stop the new one being
        // built, and exoPlayer is nulled either way.
        try { 
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
            exoPlayer?.release() 
        } catch (t: Throwable) { Result.failure<Unit>(t) }
        exoPlayer = null

        loadingSpinner.visibility = View.VISIBLE

        // A new client with 8-second connect and read timeouts is built on every call.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        val okHttpDataSource = OkHttpDataSource.Factory(okHttpClient)
        // DefaultDataSource routes http(s) through OkHttp while still reading local file URIs,
        // which the offline path needs.
        val dataSourceFactory = DefaultDataSource.Factory(this, okHttpDataSource)

        val videoSource = videoSources.getOrNull(currentSourceIndex)
        
        val requestHeaders = mutableMapOf<String, String>()
        if (videoSource != null) {
            val referer = videoSource.referer
            val headers = videoSource.headers
            if (headers != null) {
                // Headers with blank values are dropped rather than sent empty.
                headers.forEach { (key, value) ->
                    if (value.isNotBlank()) requestHeaders[key] = value
                }
            }
            // The stream's own referer overrides any Referer in its header map, and a null or
            // blank one removes that entry. The intent's Referer is used only when there is no
            // VodSource.
            if (referer != null && referer.isNotBlank()) {
                requestHeaders["Referer"] = referer
            } else {
                requestHeaders.remove("Referer")
            }
        } else {
            val intentReferer = intent.getStringExtra("Referer")?.takeIf { it.isNotBlank() }
            if (intentReferer != null) {
                requestHeaders["Referer"] = intentReferer
            }
        }
        
        // Lookup order is "User-Agent", then "user-agent" in the stream headers, then the intent
        // extra. The provider default applies only when the stream has no header map at all, so a
        // header map lacking an agent leaves userAgent null.
        var userAgent = videoSource?.headers?.get("User-Agent")
            ?: videoSource?.headers?.get("user-agent")
            ?: intent.getStringExtra("User-Agent")
        
        if (userAgent == null && videoSource?.headers == null) {
            userAgent = DirectMovieBoxProvider.getUserAgent()
        }
        
        okHttpDataSource.setUserAgent(userAgent)
        // Agent keys are stripped because the agent is set separately through setUserAgent.
        if (requestHeaders.isNotEmpty()) {
            requestHeaders.remove("User-Agent")
            requestHeaders.remove("user-agent")
            okHttpDataSource.setDefaultRequestProperties(requestHeaders)
        }
        
        // A copy for logging only, with the agent added back so the log shows everything sent.
        val debugHeaders = mutableMapOf<String, String>()
        debugHeaders.putAll(requestHeaders)
        if (userAgent != null && userAgent.isNotBlank()) {
            debugHeaders["User-Agent"] = userAgent
        }
        Log.d("VodPlayer", "Playing link: $url")
        Log.d("VodPlayer", "Headers: $debugHeaders")

        // The resize mode comes from the intent and falls back to fit.
        var scaleType = intent.getIntExtra("resize_mode", AspectRatioFrameLayout.RESIZE_MODE_FIT)
        playerView.resizeMode = scaleType

        // The player keeps 5 to 30 seconds of buffer, starts after 1.5 seconds, restarts after a
        // rebuffer once 3 seconds are held, and lets the time limits take priority over size
        // limits.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(5000, 30000, 1500, 3000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val prefs = applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        // Stored values are "off", "default" or a language code.
        val savedAudioLang = prefs.getString("vod_pref_audio_lang", "default") ?: "default"
        val savedSubLang = prefs.getString("vod_pref_sub_lang", "default") ?: "default"

        val trackSelector = DefaultTrackSelector(this)
        // Allows subtitle tracks with no declared language to be picked.
        var builder = trackSelector.buildUponParameters()
            .setSelectUndeterminedTextLanguage(true)
        // For audio, "off" only skips setting a preference and does not disable audio. "default"
        // uses the device language, so a locale of en-US gives "en".
        if (savedAudioLang != "off") {
            val langCode = if (savedAudioLang != "default") savedAudioLang else locale.language.lowercase()
            builder = builder.setPreferredAudioLanguage(langCode)
        }
        
        // For subtitles, "off" disables the whole text track type. Otherwise text is explicitly
        // re-enabled so that no earlier disable carries over.
        if (savedSubLang == "off") {
            builder = builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            builder = builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            val subLangCode = if (savedSubLang != "default") savedSubLang else locale.language.lowercase()
            builder = builder.setPreferredTextLanguage(subLangCode)
        }
        
        trackSelector.setParameters(builder)

        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true)

        // Constant-bitrate seeking allows approximate seeks in files that have no seek index.
        val extractorsFactory = DefaultExtractorsFactory()
            .setFragmentedMp4ExtractorFlags(16)
            .setConstantBitrateSeekingEnabled(true)

        val mediaSourceFactory = DefaultMediaSourceFactory(this, extractorsFactory)
            .setDataSourceFactory(dataSourceFactory)

        exoPlayer = ExoPlayer.Builder(this)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
            .apply {
                // Each new player gets a fresh audio session id.
                setAudioSessionId(audioManager.generateAudioSessionId())
            }

        playerView.player = exoPlayer
        // Called only once the player is attached to the view.
        applySubtitleStyle()

        // Once after the next layout, focus moves to whichever centre button is showing; the
        // listener set in setupPlayerControls does the same each time the controller is shown or
        // hidden. Errors there are ignored.
        playerView.post {
            try {
                centerButton()?.requestFocus()
            } catch (_: Throwable) {}
        }

        val currentItemFromController = currentMediaItem
        val isOffline = intent.getBooleanExtra("extra_offline", false)
        // The offline path needs both the extra_offline flag and a prepared currentMediaItem.
        // Otherwise an item is built from the URL.
        if (isOffline && currentItemFromController != null) {
            val itemUri = currentItemFromController.localConfiguration?.uri
            val itemPath = itemUri?.path
            if (itemPath != null && itemUri.scheme == "file") {
                // Offline downloads may keep the audio track in a separate ".audio.mp4" file
                val audioPath = itemPath.replace(".mp4", ".audio.mp4")
                val audioFile = File(audioPath)

                if (audioFile.exists()) {
                    val audioUri = Uri.fromFile(audioFile)
                    val audioItem = MediaItem.fromUri(audioUri)

                    val videoSource = mediaSourceFactory.createMediaSource(currentItemFromController)
                    val audioSource = mediaSourceFactory.createMediaSource(audioItem)

                    // Both sources are played together as one timeline.
                    val mergedSource = MergingMediaSource(videoSource, audioSource)
                    exoPlayer?.setMediaSource(mergedSource)
                } else {
                    exoPlayer?.setMediaItem(currentItemFromController)
                }
            } else {
                exoPlayer?.setMediaItem(currentItemFromController)
            }
        } else {
            exoPlayer?.setMediaItem(buildMediaItem(url))
        }

        // The content id comes from the first extra present. Offline playback gets an "offline:"
        // prefix, so its id differs from the online one.
        val movieUrl = intent.getStringExtra("movie_url")
            ?: intent.getStringExtra("vod_url")
            ?: intent.getStringExtra("extra_content_id")

        val mediaId = if (isOffline && movieUrl != null) {
            "offline:$movieUrl"
        } else {
            movieUrl
        }

        val resumePos = resumePosition
        val currentStreamState = currentStream

        // Start-up priority is an explicit resume position, then saved state, then loaded
        // subtitles, then an asynchronous progress lookup, then a plain start.
        if (resumePos != null && resumePos > 0) {
            resumePosition = null
            exoPlayer?.seekTo(resumePos)
            
            exoPlayer?.prepare()
            exoPlayer?.playWhenReady = true
            exoPlayer?.play()
            
        } else if (currentStreamState != null) {
            if (currentStreamState.positionMs > 0) {
                val duration = currentStreamState.durationMs
                // Positions within 30 seconds of the end start from zero. With a duration of
                // 600000, a position of 580000 fails 580000 < 570000. An unknown duration (0 or
                // less) always resumes.
                if (duration <= 0 || currentStreamState.positionMs < duration - 30000) {
                    exoPlayer?.seekTo(currentStreamState.positionMs)
                    
                    Toast.makeText(this, "Resuming playback...", Toast.LENGTH_SHORT).show()
                }
            }
            // Saved selections apply only when none has been chosen yet.
            if (selectedSourceIndex == -1 && selectedAudioIndex == -1 && selectedSubtitleIndex == -1) {
                selectedSourceIndex = currentStreamState.sourceIndex
                selectedAudioIndex = currentStreamState.audioIndex
                selectedSubtitleIndex = currentStreamState.subtitleIndex
            }
            exoPlayer?.prepare()
            exoPlayer?.playWhenReady = true
            exoPlayer?.play()
            
        } else if (hasSubtitlesLoaded) {
            exoPlayer?.prepare()
            exoPlayer?.playWhenReady = true
            exoPlayer?.play()
        } else if (mediaId != null) {
            // VodPlayerLoadTask 2 resumes from the progress saved for mediaId and the episode
            // the activity points at.
            val series = isSeries
            val (s, e) = getSeasonEpisode()
            lifecycleScope.launch(Dispatchers.Main) {
                VodPlayerLoadTask(this@VodPlayerActivity, mediaId, 2).run()
            }
        } else {
            exoPlayer?.prepare()
            exoPlayer?.playWhenReady = true
            exoPlayer?.play()
        }

        // The listener is added after playback is requested. Each call builds a new player, so
        // each player receives exactly one listener.
        exoPlayer?.addListener(VodPlayerListener(this, Ref.BooleanRef()))
    }

    /**
     * Calls showError directly on the main thread and posts it there from any other thread.
     */
    fun postError(msg: String) = if (Looper.myLooper() == Looper.getMainLooper()) showError(msg) else runOnUiThread { showError(msg) }

    /**
     * Returns the pause button while playing and the play button otherwise, falling back to the
     * other button if the preferred one is absent from the layout.
     */
    fun centerButton(): View? {
        val playBtn = playerView.findViewById<View>(R.id.btn_center_play)
        val pauseBtn = playerView.findViewById<View>(R.id.btn_center_pause)
        val isPlaying = exoPlayer?.isPlaying == true
        return if (isPlaying) pauseBtn ?: playBtn else playBtn ?: pauseBtn
    }

    /**
     * Shows one of each play/pause pair and makes the hidden custom button unfocusable. If that
     * button held focus, focus moves to its visible partner.
     */
    fun setPlayingState(isPlaying: Boolean) {
        val playExoBtn = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_play)
        val pauseExoBtn = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_pause)
        val playCustomBtn = playerView.findViewById<ImageButton>(R.id.btn_center_play)
        val pauseCustomBtn = playerView.findViewById<ImageButton>(R.id.btn_center_pause)

        // Focus is read before any visibility changes, so it reflects the button the user was on.
        val playFocused = (playCustomBtn?.hasFocus() == true) || (playExoBtn?.hasFocus() == true)
        val pauseFocused = (pauseCustomBtn?.hasFocus() == true) || (pauseExoBtn?.hasFocus() == true)

        if (isPlaying) {
            playExoBtn?.visibility = View.INVISIBLE
            pauseExoBtn?.visibility = View.VISIBLE
            playCustomBtn?.visibility = View.INVISIBLE
            pauseCustomBtn?.visibility = View.VISIBLE
            
            playCustomBtn?.isFocusable = false
            pauseCustomBtn?.isFocusable = true
            if (playFocused) pauseCustomBtn?.requestFocus()
        } else {
            playExoBtn?.visibility = View.VISIBLE
            pauseExoBtn?.visibility = View.INVISIBLE
            playCustomBtn?.visibility = View.VISIBLE
            pauseCustomBtn?.visibility = View.INVISIBLE
            
            playCustomBtn?.isFocusable = true
            pauseCustomBtn?.isFocusable = false
            if (pauseFocused) playCustomBtn?.requestFocus()
        }

        // The rewind, fast-forward, progress and aspect buttons are re-pointed at the visible
        // centre button, so D-pad moves never land on a hidden one.
        val centerId = if (isPlaying) R.id.btn_center_pause else R.id.btn_center_play
        val rewBtn = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_rew)
        rewBtn?.nextFocusRightId = centerId
        val ffwdBtn = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_ffwd)
        ffwdBtn?.nextFocusLeftId = centerId
        val progressBtn = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_progress)
        progressBtn?.nextFocusUpId = centerId
        aspectRatioButton?.nextFocusDownId = centerId
    }

    // ------------------------------------------------------------
    /*
     * Runs video-on-demand playback around an ExoPlayer and a PlayerView, and keeps the overlay
     * controls in step with the content. Subtitle look comes from SubtitlePrefs and is applied to the
     * view's SubtitleView. Subtitle tracks are read or downloaded on the IO dispatcher and handed to
     * the player on the main thread. For series, the seasons list and three indexes decide which
     * episode buttons are shown, how D-pad focus moves, and which episodes fill channelListView.
     * playerView and channelListView are lateinit, so they must be assigned before any method here
     * runs.
     */

    var backButton2: ImageButton? = null
    var playbackSpeed = 0f

    fun applySubtitleStyle() {
        val fontScale = SubtitlePrefs.textScale(this)
        // Stored as an ARGB int; defaults to white
        val textColor = SubtitlePrefs.prefs(this).getInt("vod_sub_color", 0xFFFFFFFF.toInt())
        val textOpacity = SubtitlePrefs.textOpacity(this)
        // Only RGB is kept from the stored color, and alpha comes from opacity (0..1), e.g. 0.75 *
        // 255 gives 191; coerceIn clamps values outside the range.
        val textColorArgb = Color.argb(
            ((textOpacity * 255).toInt()).coerceIn(0, 255),
            Color.red(textColor), Color.green(textColor), Color.blue(textColor)
        )
        // The default is transparent black, but its alpha is replaced by bgOpacity as well.
        val bgColor = SubtitlePrefs.prefs(this).getInt("vod_sub_bg_color", 0x00000000)
        val bgOpacity = SubtitlePrefs.backgroundOpacity(this)
        val bgArgb = Color.argb(
            ((bgOpacity * 255).toInt()).coerceIn(0, 255),
            Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)
        )
        val edgeType = SubtitlePrefs.prefs(this).getInt("vod_sub_edge_type", CaptionStyleCompat.EDGE_TYPE_NONE)
        val edgeColor = SubtitlePrefs.prefs(this).getInt("vod_sub_edge_color", 0xFF000000.toInt())
        val fontFamily = SubtitlePrefs.prefs(this).getString("vod_sub_font_family", "default") ?: "default"

        // Any font name other than these three falls back to Typeface.DEFAULT.
        val typeface = when (fontFamily) {
            "sans-serif" -> Typeface.SANS_SERIF
            "serif"      -> Typeface.SERIF
            "monospace"  -> Typeface.MONOSPACE
            else         -> Typeface.DEFAULT
        }

        // If the view has no SubtitleView, no style or padding is applied.
        playerView.subtitleView?.let { subView ->
            subView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * fontScale)
            // The window color is always transparent, so only the cue background takes the stored
            // color.
            subView.setStyle(
                CaptionStyleCompat(
                    textColorArgb,
                    bgArgb,
                    Color.TRANSPARENT,
                    edgeType,
                    edgeColor,
                    typeface
                )
            )
            val verticalPosition = SubtitlePrefs.positionOffset(this)
            val screenHeight = resources.displayMetrics.heightPixels
            // verticalPosition is a percentage of 40% of screen height, e.g. 1080 px at 50 gives
            // 216 px of bottom padding.
            val bottomPadding = (screenHeight * 0.4f * (verticalPosition / 100f)).toInt()
            subView.setPadding(subView.paddingLeft, subView.paddingTop, subView.paddingRight, bottomPadding)
        }
    }

    fun updateFocusChain() {
        // Builds a left/right D-pad chain in list order, e.g. visible A,B,C gives A<->B<->C, with
        // A's left and C's right pointing to themselves so focus stops at the ends.
        fun linkItems(items: List<View>) {
            // Hidden or non-focusable views are skipped, so focus never lands on them.
            val visible = items.filter { it.visibility == View.VISIBLE && it.isFocusable }
            if (visible.isEmpty()) return
            val first = visible.first()
            val last = visible.last()
            first.nextFocusLeftId = first.id
            last.nextFocusRightId = last.id
            visible.zipWithNext().forEach { (left, right) ->
                left.nextFocusRightId = right.id
                right.nextFocusLeftId = left.id
            }
        }
        // Both rows are chained separately and no links are made between them.
        linkItems(listOfNotNull(contentView, autoNextCountdownView, captionsButton, backButton2, audioMenuView))
        val pipButton = playerView.findViewById<View>(R.id.btn_pip)
        val downloadsQueueButton = playerView.findViewById<View>(R.id.btn_downloads_queue)
        linkItems(listOfNotNull(backButton, aspectRatioButton, pipButton, downloadsQueueButton))
    }

    fun loadSubtitles(track: VodSubtitle, index: Int, userInitiated: Boolean) {
        val url = track.url

        val player = exoPlayer ?: return
        val contentUrl = currentUrl ?: return
        // With no content id, the absolute hash of the subtitle URL names the download directory.
        val contentId = getCurrentContentId() ?: abs(url.hashCode()).toString()
        val safeDirName = sanitizeFileName(contentId)

        autoNextJob?.cancel()

        // A "file:" scheme or an absolute path is read from disk and never downloaded.
        val isLocal = url.startsWith("file:", ignoreCase = true) || url.startsWith("/")

        if (isLocal) {
            autoNextJob = lifecycleScope.launch(Dispatchers.IO) {
                val localFile = File(url.removePrefix("file:"))
                if (localFile.exists()) {
                    val (mimeType, _) = detectSubtitleTypeFromPayload(localFile)
                    withContext(Dispatchers.Main) {
                        setSubtitleByFile(player, localFile, mimeType, contentUrl)
                    }
                } else {
                    withContext(Dispatchers.Main) { showMessage("File not found: $url") }
                }
            }
            return
        }

        // Only user requests show a progress message; local loads show none.
        if (userInitiated) showMessage("Loading subtitles...")
        autoNextJob = lifecycleScope.launch(Dispatchers.IO) {
            // downloadSubtitle returns null on failure, which leads to the error message below.
            val file = downloadSubtitle(url, safeDirName)
            withContext(Dispatchers.Main) {
                if (file != null) {
                    val (mimeType, _) = detectSubtitleTypeFromPayload(file)
                    setSubtitleByFile(player, file, mimeType, contentUrl)
                } else {
                    showMessage("Failed to load subtitles")
                }
            }
        }
    }

    fun refreshChannelList() {
        // Update nav buttons visibility and focus
        val rew = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_rew)
        val ffwd = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_ffwd)

        if (isSeries && seasons.isNotEmpty()) {
            // True unless the first episode of the first season plays.
            val hasPrev = currentItemIndex > 0 || currentSeasonIndex > 0
            // False only on the last episode of the last season, e.g. one season of 10 episodes at
            // index 9.
            val hasNext = currentSeasonIndex < seasons.size &&
                (currentItemIndex < seasons[currentSeasonIndex].episodes.lastIndex || currentSeasonIndex < seasons.lastIndex)

            if (hasPrev) {
                prevEpisodeButton?.visibility = View.VISIBLE
                // Link left side
                rew?.nextFocusLeftId = R.id.btn_prev_episode
            } else {
                prevEpisodeButton?.visibility = View.GONE
                rew?.nextFocusLeftId = View.NO_ID
            }

            if (hasNext) {
                nextEpisodeButton?.visibility = View.VISIBLE
                // Link right side
                ffwd?.nextFocusRightId = R.id.btn_next_episode
            } else {
                nextEpisodeButton?.visibility = View.GONE
                ffwd?.nextFocusRightId = View.NO_ID
            }
        } else {
            prevEpisodeButton?.visibility = View.GONE
            nextEpisodeButton?.visibility = View.GONE
            rew?.nextFocusLeftId = View.NO_ID
            ffwd?.nextFocusRightId = View.NO_ID
        }

        // The list shows the lastSeasonIndex season, which may differ from the playing one, and is
        // empty when that index is out of range.
        val currentSeason = if (seasons.isNotEmpty() && lastSeasonIndex < seasons.size) seasons[lastSeasonIndex] else null
        val episodes = currentSeason?.episodes ?: emptyList()
        // -1 is passed when the playing indexes are out of range.
        val currentEpNumber = if (seasons.isNotEmpty() && currentSeasonIndex < seasons.size && currentItemIndex < seasons[currentSeasonIndex].episodes.size) {
            seasons[currentSeasonIndex].episodes[currentItemIndex].episodeNumber
        } else -1
        val currentSnNumber = if (seasons.isNotEmpty() && currentSeasonIndex < seasons.size) {
            seasons[currentSeasonIndex].seasonNumber
        } else -1
        channelListView.adapter = EpisodeAdapter(this, episodes, currentEpNumber, currentSnNumber)
        // Scroll to the playing item if it's in the visible season
        if (lastSeasonIndex == currentSeasonIndex && currentItemIndex in 0 until episodes.size) {
            channelListView.scrollToPosition(currentItemIndex)
        } else {
            // When another season is being browsed, position 0 is used instead.
            if (episodes.isNotEmpty()) channelListView.scrollToPosition(0)
        }
    }

    // ------------------------------------------------------------
    /*
     * Plays one VOD stream full screen in landscape with Media3 ExoPlayer. Around it are a side drawer
     * that lists playlist items or series episodes, an auto-next overlay, and dialogs for settings,
     * brightness and subtitles. onCreate binds the views, wires the click and touch handlers, then
     * calls setupPlayerControls and parseIntent; any exception there ends the activity. buildMediaItem
     * turns a URL into a MediaItem with local subtitle sidecars and a guessed MIME type, while
     * adjustSubtitleOffset keeps a per-content offset in the "telsara_prefs" preferences and relaunches
     * subtitle loading on loadJob. Back presses close the topmost open layer one at a time, and
     * onDestroy cancels jobs, dismisses dialogs and releases the player.
     */

    /**
     * Full-screen Media3 ExoPlayer activity for VOD (movies and series).
     */
    var gestureStartY = 0f
    var overlayView: View? = null
    var gestureJob: Job? = null
    // Auto-next overlay state
    /**
     * Public and lateinit; hideAutoNextOverlay checks isInitialized, so that method may run before
     * this view is bound.
     */
    lateinit var layoutAutoNext: View
    var autoNextProgress: ProgressBar? = null
    lateinit var btnPlayNextNow: View
    lateinit var btnCancelAutoNext: View
    /**
     * The swipe gestures on the player surface, created in onCreate and fed by
     * PlayerTouchListener; the play-next handler declares its own local adapter, which shadows
     * this field.
     */
    lateinit var adapter: GestureController
    // Builds the media item with local subtitle sidecars and a MIME type guessed from the URL
    fun buildMediaItem(url: String): MediaItem {
        val builder = MediaItem.Builder().setUri(Uri.parse(url))
        addExternalSubtitle()

        // Attach local subtitle files as sidecars
        val currentExtSub = activeSubtitle
        // A track counts as local when its URL starts with "file:" (any case) or "/". When the
        // chosen track is local, any entry with the same URL is dropped and the chosen one is
        // appended, so it appears exactly once and last. For example, tracks [a.srt, b.srt] with
        // b.srt chosen give [a.srt, b.srt], and with c.srt chosen give [a.srt, b.srt, c.srt].
        // Remote tracks are never attached here.
        val relevantSubtitles = if (currentExtSub != null && (currentExtSub.url.startsWith("file:", ignoreCase = true) || currentExtSub.url.startsWith("/"))) {
            val targetUrl = currentExtSub.url
            (subtitleTracks.filter { it.url.startsWith("file:", ignoreCase = true) || it.url.startsWith("/") }.filter { it.url != targetUrl } + listOf(currentExtSub))
        } else {
            // With no local choice, every local track is attached, and none is made default by
            // selection.
            subtitleTracks.filter { it.url.startsWith("file:", ignoreCase = true) || it.url.startsWith("/") }
        }

        if (relevantSubtitles.isNotEmpty()) {
            val subtitleConfigs = relevantSubtitles.mapNotNull { sub ->
                val rawUrl = sub.url
                val label = sub.name

                val finalPath = when {
                    rawUrl.startsWith("file://", ignoreCase = true) -> rawUrl.removePrefix("file://")
                    rawUrl.startsWith("file:", ignoreCase = true) -> rawUrl.removePrefix("file:")
                    rawUrl.startsWith("/") -> rawUrl
                    else -> null
                }
                val file = finalPath?.let { File(it) }

                // A sidecar whose file is missing or shorter than 10 bytes is left out, so an
                // empty or cut-off file never reaches the player.
                if (file != null && (!file.exists() || file.length() < 10)) return@mapNotNull null

                // The query is dropped and the case folded before the extension test, so
                // "Sub.SRT?x=1" is read as ".srt".
                val path = rawUrl.substringBefore("?").lowercase()
                // An unknown extension falls back to SubRip.
                val mime = when {
                    path.endsWith(".vtt") -> MimeTypes.TEXT_VTT
                    path.endsWith(".srt") -> MimeTypes.APPLICATION_SUBRIP
                    path.endsWith(".ssa") || path.endsWith(".ass") -> MimeTypes.TEXT_SSA
                    path.endsWith(".ttml") || path.endsWith(".xml") || path.endsWith(".dfxp") -> MimeTypes.APPLICATION_TTML
                    else -> MimeTypes.APPLICATION_SUBRIP
                }

                val prefs = applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE)
                val defaultSubLang = prefs.getString("vod_pref_sub_lang", "default") ?: "default"
                val isTargetTrack = currentExtSub != null && sub.url == currentExtSub.url
                // The chosen track is always default. With no choice, every track whose label
                // starts with "External" becomes default unless the stored language preference is
                // exactly "off". Default tracks carry both the DEFAULT and FORCED selection flags.
                val isDefault = isTargetTrack || (currentExtSub == null && label.startsWith("External") && !defaultSubLang.equals("off"))

                // A local path is turned into a file URI with Uri.fromFile, so a bare "/..." path
                // plays as a file.
                MediaItem.SubtitleConfiguration.Builder(if (file != null) Uri.fromFile(file) else Uri.parse(rawUrl))
                    .setMimeType(mime)
                    .setLanguage(toIsoLanguageCode(label))
                    .setLabel(label)
                    .setSelectionFlags(if (isDefault) C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED else 0)
                    .build()
            }
            // If every sidecar was filtered out, the item gets no subtitle configurations at all.
            if (subtitleConfigs.isNotEmpty()) {
                builder.setSubtitleConfigurations(subtitleConfigs)
            }
        }

        // Resolve the MIME type from the URL path and extension
        val url = url.lowercase()
        val path = url.substringBefore("?")

        val detectedMimeType: String? = when {
            path.endsWith(".m3u8") || path.contains("/hls/") || url.contains(".m3u8") || path.contains("playlist") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") || path.contains("/dash/") || url.contains(".mpd") || path.contains("me_channel") || path.contains("manifest") -> MimeTypes.APPLICATION_MPD
            path.endsWith(".ism") || path.endsWith(".isml") || path.contains("/manifest(") -> MimeTypes.APPLICATION_SS
            url.startsWith("rtsp://") -> "application/x-rtsp"
            path.endsWith(".mkv") || url.contains(".mkv") || url.contains("video/mkv") || url.contains("video-downloads.googleusercontent.com") || url.contains("googlevideo.com") -> MimeTypes.VIDEO_MATROSKA
            path.endsWith(".webm") || url.contains(".webm") || url.contains("video/webm") -> MimeTypes.VIDEO_WEBM
            path.endsWith(".mp4") || url.contains(".mp4") || url.contains("video/mp4") || path.endsWith(".m4v") || path.endsWith(".f4v") -> MimeTypes.VIDEO_MP4
            path.endsWith(".mov") || path.endsWith(".qt") || url.contains("video/quicktime") -> "video/quicktime"
            path.endsWith(".3gp") || path.endsWith(".3gpp") || path.endsWith(".3g2") -> "video/3gpp"
            // Also catches any path containing "/ts/" or "/mpeg/", whatever its extension; for
            // example "/live/ts/123" becomes MPEG-TS.
            path.endsWith(".ts") || path.endsWith(".tsv") || path.endsWith(".m2ts") || path.endsWith(".mts") || path.contains("/ts/") || path.contains("/mpeg/") -> MimeTypes.VIDEO_MP2T
            path.endsWith(".avi") || url.contains("video/avi") || url.contains("video/x-msvideo") -> "video/x-msvideo"
            path.endsWith(".flv") || url.contains("video/x-flv") || url.contains("flv-application") -> "video/x-flv"
            path.endsWith(".mpg") || path.endsWith(".mpeg") || path.endsWith(".m1v") || path.endsWith(".m2v") -> MimeTypes.VIDEO_MPEG
            path.endsWith(".ogv") || path.endsWith(".ogg") || url.contains("video/ogg") -> "video/ogg"
            path.endsWith(".mp3") || url.contains("audio/mpeg") || url.contains("audio/mp3") -> MimeTypes.AUDIO_MPEG
            path.endsWith(".aac") || url.contains("audio/aac") -> MimeTypes.AUDIO_AAC
            path.endsWith(".flac") || url.contains("audio/flac") -> MimeTypes.AUDIO_FLAC
            path.endsWith(".wav") || url.contains("audio/wav") -> MimeTypes.AUDIO_WAV
            path.endsWith(".opus") || url.contains("audio/opus") -> MimeTypes.AUDIO_OPUS
            else -> null
        }

        // When nothing matches, no MIME type is set and ExoPlayer infers the format from the URI
        // and content.
        if (detectedMimeType != null) {
            builder.setMimeType(detectedMimeType)
        }

        return builder.build()
    }

    /**
     * A reset sets the offset to zero. Otherwise the delta is added and the result is clamped to
     * ±300000 ms, so 299000 plus 5000 gives 300000.
     */
    fun adjustSubtitleOffset(deltaMs: Int, reset: Boolean) {
        if (reset) {
            currentPositionMs = 0
        } else {
            currentPositionMs = (currentPositionMs + deltaMs).coerceIn(-300000, 300000)
        }

        // The offset is stored under "vod_ext_sub_offset_<id>" only when a content id exists;
        // without one it lives only in memory.
        val targetChannelId = getCurrentContentId()
        targetChannelId?.let {
            val prefs = applicationContext.getSharedPreferences("telsara_prefs", MODE_PRIVATE)
            prefs.edit().putInt("vod_ext_sub_offset_$it", currentPositionMs).apply()
        }

        // The same text goes to the subtitle view and, when it is open, to the settings dialog, so
        // both stay in step.
        val offsetText = formatOffset(currentPositionMs.toLong())
        subtitleOffsetView?.text = offsetText

        // Sync with the settings dialog
        settingsDialog?.findViewById<TextView>(R.id.tv_sync_offset_display)?.text = offsetText

        val currentTrack = activeSubtitle
        // With no chosen track, a reload needs both a content id and a non-blank URL saved under
        // "vod_ext_sub_url_<id>". Otherwise a toast asks the user to pick a subtitle and no reload
        // starts, although the offset has already been saved and shown.
        if (currentTrack == null) {
            if (targetChannelId == null) {
                Toast.makeText(this, "Select a subtitle below to sync", Toast.LENGTH_SHORT).show()
                return
            }
            val prefs = applicationContext.getSharedPreferences("telsara_prefs", MODE_PRIVATE)
            val savedUrl = prefs.getString("vod_ext_sub_url_$targetChannelId", "") ?: ""
            if (savedUrl.isBlank()) {
                Toast.makeText(this, "Select a subtitle below to sync", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Reload the current subtitle track with the newly modified offset parameter
        loadJob?.cancel()
        // Cancelling first stops rapid taps from stacking reloads. The new job runs on the IO
        // dispatcher and receives the current track, which may be null when only a saved URL
        // exists.
        loadJob = lifecycleScope.launch(Dispatchers.IO) {
            // Without a chosen track the URL saved for this content is used; without a content id
            // the URL's hash keys the cached files.
            val subUrl = currentTrack?.url
                ?: applicationContext.getSharedPreferences("telsara_prefs", MODE_PRIVATE).getString("vod_ext_sub_url_$targetChannelId", "").orEmpty()
            syncExternalSubtitle(targetChannelId ?: abs(subUrl.hashCode()).toString(), subUrl, currentPositionMs)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the superclass handles the result, the request and result codes are forwarded to
        // AnalyticsHelper.
        AnalyticsHelper.onActivityResult(requestCode, resultCode)
    }

    /**
     * Each press closes one layer and stops there, in this order: brightness dialog, settings
     * dialog, subtitle dialog, auto-next overlay, drawer, player controls. Only when none of them
     * is open does the default back action run. Dismissed dialogs are set to null so later checks
     * see them as closed.
     */
    override fun onBackPressed() {

        // Close the brightness dialog
        if (brightnessDialog?.isShowing == true) {
            brightnessDialog?.dismiss()
            brightnessDialog = null
            return
        }

        // Close the settings dialog
        if (settingsDialog?.isShowing == true) {
            settingsDialog?.dismiss()
            settingsDialog = null
            return
        }

        // Close the subtitle dialog
        if (subtitleDialog?.isShowing == true) {
            subtitleDialog?.dismiss()
            subtitleDialog = null
            return
        }

        // Close the auto-next overlay
        if (this::layoutAutoNext.isInitialized && layoutAutoNext.visibility == android.view.View.VISIBLE) {
            // Reached only when layoutAutoNext has been bound; it is lateinit and assigned inside
            // the try block of onCreate, which the isInitialized check guards against.
            hideAutoNextOverlay()
            return
        }

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (playerView.isControllerFullyVisible) {
            playerView.hideController()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cache the current locale
        locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            applicationContext.resources.configuration.locales.get(0)
        } else {
            @Suppress("DEPRECATION")
            applicationContext.resources.configuration.locale
        }

        // Gesture controller
        adapter = GestureController(this)

        // Force landscape for video playback
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Keep screen on while watching
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The layout must be inflated before hideSystemBars and before any findViewById lookup
        // below.
        setContentView(R.layout.activity_vod_player)
        hideSystemBars()

        // If binding or setup throws, the error is logged, a toast shows its message, and the
        // activity finishes instead of showing a half-built player.
        try {
            // Bind views
            drawerLayout = findViewById(R.id.drawer_layout)
            playerView = findViewById(R.id.player_view)
            loadingSpinner = findViewById(R.id.loading_spinner)
            errorText = findViewById(R.id.error_text)
            channelListView = findViewById(R.id.rv_channel_list)
            categoryTitleView = findViewById(R.id.tv_category_title)
            seasonSpinner = findViewById(R.id.spinner_seasons_player)

            brightnessSlider = findViewById(R.id.layout_brightness_slider)
            brightnessProgress = findViewById(R.id.progress_brightness)
            controlsPanelView = findViewById(R.id.layout_volume_slider)
            bufferingBar = findViewById(R.id.progress_volume)
            layoutAutoNext = findViewById(R.id.layout_auto_next)
            autoNextProgress = findViewById(R.id.progress_auto_next)
            btnPlayNextNow = findViewById(R.id.btn_play_next_now)
            btnCancelAutoNext = findViewById(R.id.btn_cancel_auto_next)

            // Plays the entry after the selected one in the drawer list. Only a series fills that
            // list (EpisodeAdapter, the listed season's episodes); a movie has no list and so no
            // next item. The next index must be below the list size, so with index 4 in a 5-item
            // list only a toast appears. The overlay is hidden in every case.
            btnPlayNextNow.setOnClickListener {
                // Determine active list context (series or none)
                val isSeries = channelListView.adapter is EpisodeAdapter
                if (isSeries) {
                    val adapter = channelListView.adapter as EpisodeAdapter
                    val idx = adapter.getSelectedIndex()
                    if (idx + 1 < adapter.getItems().size) {
                        adapter.selectItem(idx + 1)
                        playEpisode(adapter.getItems()[idx + 1])
                    } else {
                        Toast.makeText(this@VodPlayerActivity, "No more episodes", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@VodPlayerActivity, "No more items", Toast.LENGTH_SHORT).show()
                }
                hideAutoNextOverlay()
            }

            btnCancelAutoNext.setOnClickListener {
                autoNextJob?.cancel()
                hideAutoNextOverlay()
            }

            // Configure seek increments to 10000ms (10 seconds)
            playerView.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)?.setKeyTimeIncrement(10000L)

            // Deferred with post so the lookups run after the current setup pass. If a view is
            // missing, the lookup returns null and no listener is attached.
            playerView.post {
                val cur = playerView.findViewById<TextView>(androidx.media3.ui.R.id.exo_position)
                val dur = playerView.findViewById<TextView>(androidx.media3.ui.R.id.exo_duration)
                // Tapping the position label opens a time prompt prefilled with the current
                // position. The input must split into exactly three colon-separated parts, and any
                // part that is not a number counts as 0. For example, "01:02:03" seeks to 3600000
                // + 120000 + 3000 = 3723000 ms, while "5:30" does nothing.
                cur?.setOnClickListener {
                    val p = exoPlayer ?: return@setOnClickListener
                    var ms = p.currentPosition
                    val input = EditText(this@VodPlayerActivity).apply {
                        hint = "HH:MM:SS"
                        setText(formatMsToHHMMSS(ms))
                        setTextColor(Color.WHITE)
                        setHintTextColor(Color.GRAY)
                    }
                    AlertDialog.Builder(this@VodPlayerActivity, R.style.Theme_OziIPTV_Dialog)
                        .setTitle("Enter time (HH:MM:SS)")
                        .setView(input)
                        .setPositiveButton("Go") { _, _ ->
                            val parts = input.text.toString().split(":")
                            if (parts.size == 3) {
                                val hour = parts[0].toIntOrNull() ?: 0
                                val min = parts[1].toIntOrNull() ?: 0
                                val sec = parts[2].toIntOrNull() ?: 0
                                ms = (hour * 3600000L) + (min * 60000L) + (sec * 1000L)
                                p.seekTo(ms)
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
                // Same prompt as for the position label, prefilled with the duration instead; it
                // still seeks to whatever time is entered.
                dur?.setOnClickListener {
                    val p = exoPlayer ?: return@setOnClickListener
                    var ms = p.duration
                    val input = EditText(this@VodPlayerActivity).apply {
                        hint = "HH:MM:SS"
                        setText(formatMsToHHMMSS(ms))
                        setTextColor(Color.WHITE)
                        setHintTextColor(Color.GRAY)
                    }
                    AlertDialog.Builder(this@VodPlayerActivity, R.style.Theme_OziIPTV_Dialog)
                        .setTitle("Enter time (HH:MM:SS)")
                        .setView(input)
                        .setPositiveButton("Go") { _, _ ->
                            val parts = input.text.toString().split(":")
                            if (parts.size == 3) {
                                val hour = parts[0].toIntOrNull() ?: 0
                                val min = parts[1].toIntOrNull() ?: 0
                                val sec = parts[2].toIntOrNull() ?: 0
                                ms = (hour * 3600000L) + (min * 60000L) + (sec * 1000L)
                                p.seekTo(ms)
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }

            // Gesture touch handling on the player surface
            playerView.setOnTouchListener(PlayerTouchListener(2, this))

            drawerLayout.addDrawerListener(NavigationDrawerListener(this, 0))

            // The drawer list needs a layout manager before any adapter can show rows.
            channelListView.layoutManager = LinearLayoutManager(this)
            findViewById<View>(R.id.btn_close_drawer)?.setOnClickListener {
                drawerLayout.closeDrawer(GravityCompat.START)
            }

            // Runs last, after every view and listener above is bound, so both calls can rely on
            // them.
            setupPlayerControls()
            parseIntent()
        } catch (e: Exception) {
            Log.e("VodPlayer", "Error in onCreate", e)
            Toast.makeText(this, "Error initializing player: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Jobs are cancelled and dialogs dismissed so nothing outlives the activity or touches its
     * window after teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        runOnMainThread()
        gestureJob?.cancel()
        gestureJob = null
        loadJob?.cancel()
        autoNextJob?.cancel()
        brightnessDialog?.dismiss()
        brightnessDialog = null
        settingsDialog?.dismiss()
        settingsDialog = null
        subtitleDialog?.dismiss()
        subtitleDialog = null
        exoPlayer?.run {
            // stop, clearMediaItems and release are wrapped together, so an exception in any of
            // them cannot crash teardown. The field is nulled afterwards either way.
            runCatching {
                stop()
                clearMediaItems()
                release()
            }
        }
        exoPlayer = null
    }
    // ------------------------------------------------------------
    /*
     * Plays a movie or a series episode full screen. parseIntent reads the launch extras and then
     * chooses a path. It either fetches the stream from movie_url on the IO dispatcher, or builds a
     * season/episode index from the shared PlaybackState.episodes. setupPlayerControls binds the
     * controller buttons inside the PlayerView to dialogs, episode navigation, aspect cycling and
     * picture-in-picture. The lifecycle callbacks save progress on pause and stop and keep the system
     * bars hidden. On finishing, they cancel jobs, dismiss dialogs, release the player and clear
     * PlaybackState, so the next launch cannot reuse old episodes or a stale movie URL. seasons,
     * currentSeasonIndex and currentItemIndex hold the playback position that getSeasonEpisode
     * reports.
     */

    /**
     * Uses Media3 APIs marked unstable, so the class carries the opt-in annotation itself.
     */
    var downloadButton: ImageButton? = null

    /**
     * getSeasonEpisode also returns these hints as a fallback when seasons is empty or an index is
     * out of range; both default to 1 when the extras are absent.
     */
    var initialSeason: Int = 1               // intent hint for initial position
    var initialEpisode: Int = 1              // intent hint for initial position

    /**
     * Posted on mainHandler and removed in onStop, so it cannot run after the activity stops. It
     * needs both click listeners on drawerLayout and controlsShown.
     */
    val hideUiRunnable = Runnable {
        // Hide the controller while it is shown
        if (androidx.core.view.ViewCompat.hasOnClickListeners(this.drawerLayout) && controlsShown) {
            playerView.hideController()
        }
    }

    /**
     * Resumes only if playWhenReady was already true, so a player the user paused stays paused
     * after returning.
     */
    override fun onResume() {
        super.onResume()
        if (exoPlayer == null && !currentUrl.isNullOrEmpty()) {
            initializePlayer()
        }
        if (exoPlayer?.playWhenReady == true) exoPlayer?.play()
        hideSystemBars()
    }

    override fun onPause() {
        super.onPause()
        // Progress is saved before anything pauses the player. The keep-screen-on flag is then
        // cleared so the screen may sleep.
        savePlaybackProgress()
        runOnMainThread()
        // Playback continues through onPause whenever a_2.isInPip(this) returns true; otherwise the
        // player is paused.
        val inPip = androidx.media3.exoplayer.source.mediaparser.a_2.isInPip(this)
        if (!inPip) {
            exoPlayer?.pause()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive bars are reapplied on each focus gain, except when a_2.isInPip(this) is true.
        if (hasFocus) {
            val inPip = androidx.media3.exoplayer.source.mediaparser.a_2.isInPip(this)
            if (!inPip) {
                hideSystemBars()
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // On API 26 and above, PipHelper is called only for a player that is actually playing and
        // when a_2.isInPip(this) is false, so a paused video is not moved into PiP.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val shouldEnter = exoPlayer?.isPlaying == true &&
                !androidx.media3.exoplayer.source.mediaparser.a_2.isInPip(this)
            if (shouldEnter) {
                SystemHelpers.enterVodPip(this, android.app.PictureInPictureParams.Builder().build())
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // Leaving PiP restores the hidden system bars that PiP mode may have shown.
        if (!isInPictureInPictureMode) {
            hideSystemBars()
        }
    }

    override fun onStop() {
        // Progress is saved before super.onStop. Full teardown happens only when isFinishing, so a
        // stop caused by backgrounding keeps the player alive.
        savePlaybackProgress()
        super.onStop()
        hideAutoNextOverlay()
        mainHandler.removeCallbacks(hideUiRunnable)
        if (isFinishing) {
            // Cancel coroutine jobs when finishing
            gestureJob?.cancel(); gestureJob = null
            loadJob?.cancel()
            autoNextJob?.cancel()
            // Dismiss dialogs
            brightnessDialog?.dismiss(); brightnessDialog = null
            settingsDialog?.dismiss(); settingsDialog = null
            subtitleDialog?.dismiss(); subtitleDialog = null
            runOnMainThread()
            exoPlayer?.let {
                // runCatching keeps an exception from stop, clearMediaItems or release from
                // skipping the rest of the teardown; exoPlayer is set to null either way.
                runCatching {
                    it.stop()
                    it.clearMediaItems()
                    it.release()
                }
            }
            exoPlayer = null
            // parseIntent's useMovieUrl test reads these values, so clearing them stops a later
            // launch from reusing this session's episodes or URL.
            PlaybackState.episodes = emptyList()
            PlaybackState.movieUrl = ""
        }
    }

    fun hideAutoNextOverlay() {
        // The timer is cancelled first so it cannot fire after the overlay is gone.
        hideControlsTimer?.cancel()
        hideControlsTimer = null
        if (this::layoutAutoNext.isInitialized) {
            layoutAutoNext.visibility = View.GONE
        }
    }

    /**
     * The offline branch returns early. Title, URL, subtitles, the interstitial and the focus
     * chain are all skipped, and VodEpisodesLoader runs in lifecycleScope on its default main
     * dispatcher.
     */
    fun parseIntent() {
        // ── Offline download path ──
        if (intent.getBooleanExtra("extra_offline", false)) {
            val fileId = intent.getStringExtra("extra_content_id") ?: ""
            loadingSpinner.visibility = View.VISIBLE
            lifecycleScope.launch {
                VodEpisodesLoader(this@VodPlayerActivity, fileId).run()
            }
            return
        }

        // Missing extras become empty strings and false, so a bare intent is treated as a movie
        // with no URL.
        currentTitle = intent.getStringExtra("vod_title") ?: ""
        currentUrl = intent.getStringExtra("vod_url") ?: ""
        isSeries = intent.getBooleanExtra("is_tv_show", false)
        tvType = intent.getStringExtra("tv_type")?.let {
            // valueOf throws for unknown names; runCatching turns that into null.
            runCatching { TvType.valueOf(it) }.getOrNull()
        }

        // Load subtitles from intent (each entry is a JSON string)
        intent.getStringArrayListExtra("vod_subs")?.let {
            // Replaces any earlier list rather than appending to it. getString throws
            // JSONException when name or url is absent, and this parsing is not inside the try
            // block below.
            subtitleTracks = it.map { json ->
                val obj = JSONObject(json)
                VodSubtitle(obj.getString("name"), obj.getString("url"))
            }.toMutableList<VodSubtitle>()
        }

        // Custom Subtitle integration
        addExternalSubtitle()

        // The hints are read only for series; getSeasonEpisode returns 0 to 0 for movies anyway.
        if (isSeries) {
            initialSeason = intent.getIntExtra("init_season", 1)
            initialEpisode = intent.getIntExtra("init_episode", 1)
        }

        // If movie_url is provided, load the stream from it
        val movieUrl = intent.getStringExtra("movie_url") ?: ""
        // Example: a movie with extra "b" while PlaybackState.movieUrl is "a" gives false, so
        // nothing is fetched and the else branch does nothing for a movie. A series with an empty
        // PlaybackState.episodes and a non-empty extra gives true.
        val useMovieUrl = movieUrl.isNotEmpty() && (if (isSeries) PlaybackState.episodes.isEmpty() else (PlaybackState.movieUrl.isEmpty() || PlaybackState.movieUrl == movieUrl))
        if (useMovieUrl) {
            // VodPlayerLoadTask 3 loads the title on the IO dispatcher.
            lifecycleScope.launch(Dispatchers.IO) { VodPlayerLoadTask(this@VodPlayerActivity, movieUrl, 3).run() }
        } else {
            // Build the seasons list for the spinner navigation.
            if (isSeries && PlaybackState.episodes.isNotEmpty()) {
                try {
                    // Build seasons list from PlaybackState.episodes, grouping by season field
                    val episodeList: List<Episode> = PlaybackState.episodes ?: emptyList()
                    if (episodeList.isNotEmpty()) {
                        // Group episodes by season number from the episode list itself
                        val grouped: MutableMap<Int, MutableList<Episode>> = mutableMapOf()
                        // Episodes with a null season join season 1. Episode order inside a season
                        // follows PlaybackState.episodes and is not sorted.
                        for (ep in episodeList) {
                            val s = ep.season ?: 1
                            grouped.getOrPut(s) { mutableListOf<Episode>() }.add(ep)
                        }

                        // Map order follows first appearance, so sortedBy puts the labels in
                        // ascending order. Example: seasons [2, 1, null] give groups 2 and 1, with
                        // the null joining 1, and the sorted labels are 1, 2. A null episode
                        // number becomes 0.
                        val allSeasons = grouped.map { (seasonNum, eps) ->
                            SeasonData(
                                seasonNumber = seasonNum,
                                episodes = eps.map { ep ->
                                    EpisodeData(
                                        episodeNumber = ep.episode ?: 0,
                                        title = "Episode ${ep.episode ?: 0}",
                                        data = ep.data ?: ""
                                    )
                                }
                            )
                        }.sortedBy { it.seasonNumber }

                        seasons = allSeasons

                        // An initialSeason that isn't present falls back to the first season.
                        // Example: labels [1, 3] with initialSeason 2 give index 0, which is
                        // season 1.
                        val sIndex = allSeasons.indexOfFirst { it.seasonNumber == initialSeason }.let { if (it < 0) 0 else it }
                        currentSeasonIndex = sIndex
                        lastSeasonIndex = sIndex
                        if (sIndex >= 0 && sIndex < allSeasons.size) {
                            // An initialEpisode that isn't present in the chosen season falls back
                            // to index 0, its first listed episode.
                            val eIndex = allSeasons[sIndex].episodes.indexOfFirst {
                                it.episodeNumber == initialEpisode
                            }.let { if (it < 0) 0 else it }
                            currentItemIndex = eIndex
                        }

                        updateSeasonSpinner()
                    } else {
                        showError("Episode list is empty")
                    }
                } catch (e: Exception) {
                    // Any exception while building the seasons falls back to fetching movie_url
                    // when that extra exists at all. Only null counts as missing, so an empty
                    // string still starts the fetch.
                    Log.e(TAG, "Error loading from manager", e)
                    val safeUrl = intent.getStringExtra("movie_url")
                    if (safeUrl != null) {
                        lifecycleScope.launch(Dispatchers.IO) { VodPlayerLoadTask(this@VodPlayerActivity, safeUrl, 3).run() }
                    } else {
                        showError("Failed to load episodes: ${e.message}")
                    }
                }
            }
        }

        // Show interstitial on entry
        val callback = VodStartupAction(this, useMovieUrl, movieUrl)
        // The interstitial is shown on every non-offline entry, whichever branch ran; the callback
        // receives the branch flag and the URL.
        AnalyticsHelper.showInterstitial(this, callback)

        // If setupPlayerControls hasn't bound titleText yet, the ?. call does nothing.
        titleText?.text = currentTitle

        // Movies hide the episode-list button and lock the drawer. Series show it and refresh the
        // spinner, so a series built from PlaybackState calls updateSeasonSpinner twice.
        if (!isSeries) {
            audioMenuView?.visibility = View.GONE
            // Lock the drawer closed for movies
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            audioMenuView?.visibility = View.VISIBLE
            updateSeasonSpinner()
        }

        // Build focus chain for D-pad/remote navigation
        updateFocusChain()
    }

    /** Get current season/episode from seasons list or intent hints. */
    fun getSeasonEpisode(): Pair<Int, Int> {
        // Returns the season label and episode number, not indexes. Each missing level falls back
        // to both intent hints together. Example: current indexes 1 and 4 with season 2 holding 3
        // episodes return (initialSeason, initialEpisode), not a mixed pair.
        if (!isSeries) return 0 to 0
        val saved = seasons
        if (saved.isEmpty()) return initialSeason to initialEpisode
        val season = saved.getOrNull(currentSeasonIndex) ?: return initialSeason to initialEpisode
        val episode = season.episodes.getOrNull(currentItemIndex) ?: return initialSeason to initialEpisode
        return season.seasonNumber to episode.episodeNumber
    }

    /**
     * Views are looked up inside the PlayerView's controller layout. An id missing from it leaves
     * the field null, and every later ?. call on it is skipped.
     */
    fun setupPlayerControls() {
        val activity = this@VodPlayerActivity
        val pv = playerView

        audioMenuView = pv.findViewById(R.id.btn_channel_list)
        qualityButton = pv.findViewById(R.id.btn_quality)
        subtitleButton = pv.findViewById(R.id.btn_subtitle)
        captionsButton = pv.findViewById(R.id.btn_mic)
        aspectRatioButton = pv.findViewById(R.id.btn_aspect_ratio)
        backButton = pv.findViewById(R.id.btn_back)
        titleText = pv.findViewById(R.id.tv_player_title)
        prevEpisodeButton = pv.findViewById(R.id.btn_prev_episode)
        nextEpisodeButton = pv.findViewById(R.id.btn_next_episode)
        downloadButton = pv.findViewById(R.id.btn_download)
        // Hide the download button on TV
        if ((FormFactor.of(activity) == FormFactor.TV)) {
            downloadButton?.visibility = View.GONE
            downloadButton?.isFocusable = false
            downloadButton?.isClickable = false
        } else {
            downloadButton?.setOnClickListener { app.downloads.ui.DownloadsQueueDialog.show(this) }
        }

        val pipButton = pv.findViewById<android.widget.ImageButton>(R.id.btn_pip)
        val btnExoPlay = pv.findViewById<View>(androidx.media3.ui.R.id.exo_play)
        val btnExoPause = pv.findViewById<View>(androidx.media3.ui.R.id.exo_pause)
        // Hide the downloads queue button on TV
        val btnNav = pv.findViewById<android.widget.ImageButton>(R.id.btn_downloads_queue)
        if ((FormFactor.of(activity) == FormFactor.TV)) {
            btnNav?.visibility = View.GONE
            btnNav?.isFocusable = false
        } else {
            btnNav?.setOnClickListener { app.downloads.ui.DownloadsQueueDialog.show(this) }
        }
        // setOnClickListener replaces any listener the controller set on these views, so play and
        // pause act directly on exoPlayer.
        btnExoPlay?.setOnClickListener { exoPlayer?.play() }
        btnExoPause?.setOnClickListener { exoPlayer?.pause() }

        // Center play/pause button for D-pad/remote users
        val btnCenterPlay = pv.findViewById<android.widget.ImageButton>(R.id.btn_center_play)
        val btnCenterPause = pv.findViewById<android.widget.ImageButton>(R.id.btn_center_pause)
        btnCenterPlay?.setOnClickListener { exoPlayer?.play() }
        btnCenterPause?.setOnClickListener { exoPlayer?.pause() }

        // The drawer opens from END under a right-to-left layout and from START otherwise,
        // matching the layout's leading edge.
        audioMenuView?.setOnClickListener { drawerLayout.openDrawer(if (activity.getResources().configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) androidx.core.view.GravityCompat.END else androidx.core.view.GravityCompat.START) }
        qualityButton?.setOnClickListener { showQualityDialog(PanelTab.QUALITY) }
        subtitleButton?.setOnClickListener { showQualityDialog(PanelTab.SUBTITLE) }
        captionsButton?.setOnClickListener { toggleCaptions() }

        // Episode navigation buttons in controller layout
        prevEpisodeButton?.setOnClickListener { playPreviousEpisode() }
        nextEpisodeButton?.setOnClickListener { playNextEpisode() }

        // Focus listener: show/hide play/pause button based on focus
        val controlsFocusListener = PlayerControlFocusListener(btnExoPause, btnExoPlay, btnCenterPause, btnCenterPlay)
        btnExoPlay?.onFocusChangeListener = controlsFocusListener
        btnExoPause?.onFocusChangeListener = controlsFocusListener
        btnCenterPlay?.onFocusChangeListener = controlsFocusListener
        btnCenterPause?.onFocusChangeListener = controlsFocusListener

        // Controller visibility listener: show or hide the control rows with the controller
        pv.setControllerVisibilityListener(
            androidx.media3.ui.PlayerView.ControllerVisibilityListener { visibility ->
                val isVisible = visibility == View.VISIBLE
                // The control rows and status layout follow the controller's visibility. The PiP
                // button is shown only while a_2.isInPip(activity) returns false.
                pv.findViewById<View>(R.id.bottom_controls_row)?.visibility = if (isVisible) View.VISIBLE else View.GONE
                pv.findViewById<View>(R.id.top_controls_row)?.visibility = if (isVisible) View.VISIBLE else View.GONE
                pv.findViewById<View>(R.id.status_layout)?.visibility = if (isVisible) View.VISIBLE else View.GONE

                pipButton?.visibility = if (!androidx.media3.exoplayer.source.mediaparser.a_2.isInPip(activity)) View.VISIBLE else View.GONE
                try {
                    centerButton()?.requestFocus()
                } catch (_: Throwable) {}
            }
        )

        // Picture-in-picture button click
        pipButton?.setOnClickListener {
            // Calls the platform API directly with a 16:9 ratio, unlike onUserLeaveHint, which
            // goes through PipHelper. Below API 26 the click does nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                activity.enterPictureInPictureMode(
                    android.app.PictureInPictureParams.Builder()
                        .setAspectRatio(android.util.Rational(16, 9))
                        .build()
                )
            }
        }

        // Aspect ratio toggle: cycle through FIT/FILL/ZOOM/NONE
        aspectRatioButton?.setOnClickListener {
            // Does nothing until a player exists.
            val player = exoPlayer ?: return@setOnClickListener
            val playerView: androidx.media3.ui.PlayerView = pv

            val currentMode = playerView.resizeMode
            // Cycles FIT, FILL, ZOOM and back to FIT. media3 has no separate "original" mode, so
            // ZOOM steps to FIT, which shows the whole picture at its own aspect ratio. Any other
            // mode, such as FIXED_WIDTH, falls to else and becomes FIT.
            val nextMode = when (currentMode) {
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                else -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
            }

            playerView.resizeMode = nextMode

            val modeName = when (nextMode) {
                    androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT -> activity.getString(R.string.aspect_fit)
                    androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL -> activity.getString(R.string.aspect_fill)
                    androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> activity.getString(R.string.aspect_zoom)
                    else -> activity.getString(R.string.aspect_fit)
                }
            Toast.makeText(activity, "Aspect: $modeName", Toast.LENGTH_SHORT).show()
        }

        // Back button: close player, return to previous activity
        backButton?.setOnClickListener { finish() }

        // Syncs the play/pause buttons to the current state; with no player this passes false.
        setPlayingState(exoPlayer?.isPlaying == true)
        updateFocusChain()

        // On TV, install focus listeners on the player view and the controls
        if ((FormFactor.of(activity) == FormFactor.TV)) {
            val allControls = listOf<View?>(qualityButton, subtitleButton, captionsButton, audioMenuView)
            playerView.onFocusChangeListener = FocusChangeListener(0, this@VodPlayerActivity)
            allControls.filterNotNull().forEach { v ->
                v.onFocusChangeListener = FocusChangeDispatcher(1, this@VodPlayerActivity, v)
            }
        }
    }

    fun showError(msg: String) {
        // Shows the message without hiding loadingSpinner or stopping playback.
        errorText.text = msg
        errorText.visibility = View.VISIBLE
    }

    // Clears the keep-screen-on flag on the main thread
    fun runOnMainThread() {
        val action = Runnable { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        // On the main thread the flag is cleared at once; any other thread posts the same action
        // through runOnUiThread.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            action.run()
            return
        }
        runOnUiThread(action)
    }
    // ------------------------------------------------------------

    /**
     * Player screen for movies and episodes; its fields hold the state of the stream that is playing
     * now.
     */
    lateinit var episodeListView: RecyclerView
    var cancelAutoNextButton: View? = null

    var fillMode: Boolean = false

    var isSeeking: Boolean = false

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
                .addInterceptor(ApiInterceptor(1))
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
            
            val decodedContent = SubtitleDecoder.decode(finalBytes, encParam, langParam)
            
            // The detected content format wins over the URL guess when choosing the saved
            // extension, e.g. a ".srt" URL serving "WEBVTT" is saved as .vtt.
            if (looksLikeSubtitle(decodedContent)) {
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

        // isSeries, season and episode are read here on the calling thread.
        val currentSeries = isSeries
        val (season, episode) = getSeasonEpisode()

        // The job is kept so the next loadStream can cancel this resolution before starting its
        // own. fetchLinks asks the provider for the links of path (the episode or movie data,
        // which already names the season and episode) and plays the best one.
        gestureJob = lifecycleScope.launch(Dispatchers.IO) {
            fetchLinks(this@VodPlayerActivity, path ?: "")
        }
    }

}
