/*
 * Static helpers for a player activity: they match subtitle and audio track labels to a selected
 * language code, turn raw track labels into readable language names, format millisecond durations,
 * find the selected track in an ExoPlayer, parse JSON string lists and build file names. Every
 * helper sits in the companion object and is marked @JvmStatic, so none needs an activity
 * instance. The matching helpers keep no state. The label and file name cleanup read the shared
 * lateinit regex fields, so those must be assigned first.
 */
package com.telsara.app.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * The class opts in to Media3 APIs marked unstable, which getSelectedTrackPosition uses through
 * ExoPlayer track groups.
 */
@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    // ── Companion ──────────────────────────────────────────────────────

    companion object {
        // Patterns used to clean up track labels and file names
        lateinit var PREFIX_REGEX: Regex
        /**
         * Reading any of these before it is assigned throws UninitializedPropertyAccessException.
         * formatLanguageName reads the first four and sanitizeFileName reads the last.
         */
        lateinit var SOURCE_SUFFIX_REGEX: Regex
        lateinit var TRAILING_PAREN_NUMBER_REGEX: Regex
        lateinit var BRACKET_REGEX: Regex
        lateinit var FILE_NAME_UNSAFE_CHARS_REGEX: Regex

        /**
         * Decides whether a subtitle entry fits the chosen language. It tries, in order, the
         * mapped ISO code of its label, the lowercased display name, and then fixed per-language
         * keywords. For example, with code "fr" a label containing "vostfr" matches through the
         * keyword table.
         */
        @JvmStatic
        fun matchesLanguageTrack(
            mapped: SubtitleEntry,
            selectedCode: String,
            displayName: String,
        ): Boolean {
            // "off" or a blank code means no language is chosen, so nothing can match.
            if (selectedCode == "off" || selectedCode.isBlank()) return false

            val sub = mapped.label.lowercase()
            val mappedCode = mapped.label.toIsoLanguageCode()?.lowercase().orEmpty()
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
            s: StreamInfo,
            selectedCode: String,
        ): Boolean {
            if (selectedCode.isBlank() || selectedCode == "off") return false
            val code = selectedCode.lowercase()
            val lang = s.language?.lowercase().orEmpty()
            val name = s.label.lowercase()
            val displayName = code.toLanguageName()
            val resolvedTarget = resolveLanguageCode(s)

            // The result of resolveLanguageCode wins outright when it equals the code; null falls
            // through to the label-based checks.
            if (resolvedTarget != null && resolvedTarget == code) return true

            // The text before the first dash is tried first, so "english - 5.1" gives the code for
            // "english". The whole label is tried only when that part has no code.
            val derived =
                name
                    .substringBefore("-")
                    .trim()
                    .toIsoLanguageCode()
                    ?: name.toIsoLanguageCode()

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
            val sanitized = FILE_NAME_UNSAFE_CHARS_REGEX.replace(name, "_")
            return if (sanitized.length > 50) {
                "${sanitized.take(30)}_${name.hashCode().absoluteValue}"
            } else if (sanitized.isBlank()) {
                // When nothing usable is left, the hash digits alone become the name.
                name.hashCode().absoluteValue.toString()
            } else {
                sanitized
            }
        }
    }
}
