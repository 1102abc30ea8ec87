/*
 * Plays on-demand video in an ExoPlayer and picks its audio and subtitle tracks from a saved
 * language preference or the device locale. Both auto-select methods score every supported track
 * with a number, where lower is better, and apply the best one through a track selection override
 * on the player. Subtitles fall back to the online list in subtitleTracks when no embedded track
 * matches. onSeekStep keeps a running offset and restarts the subtitle search through the single
 * loadJob. buildOfflineMediaItem turns a downloaded video and its local subtitle files into a
 * MediaItem.
 */
package com.telsara.app.ui

import android.net.Uri
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import downloads.DownloadedVideo
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    /**
     * Preference values read by both auto-select methods are "default" for the device locale,
     * "off", or a language code.
     */
    companion object {
        private const val TAG = "VodPlayer"
        private const val PREFS_NAME = "telsara_prefs"
        private const val PREF_AUDIO_LANG = "vod_pref_audio_lang"
        private const val PREF_SUB_LANG = "vod_pref_sub_lang"
    }

    private lateinit var playerView: PlayerView
    private var exoPlayer: ExoPlayer? = null
    private lateinit var gridView: RecyclerView

    /**
     * When set, the matching auto-select method returns at once and changes nothing.
     */
    private var audioAutoSelected: Boolean = false
    private var subtitleAutoSelected: Boolean = false
    /**
     * Read as an Iterable of SubtitleEntry by autoSelectSubtitleTrack and replaced by the search
     * results in onSeekStep.
     */
    private var subtitleTracks: Any? = null

    private var currentMediaItem: MediaItem? = null

    private lateinit var locale: Locale

    /**
     * This field, activeSubtitle and currentPositionMs together decide whether a matching online
     * subtitle is loaded, and from where.
     */
    private var isControlsVisible = true
    private var activeSubtitle: SubtitleEntry? = null
    private var currentPositionMs: Int = 0

    // Accumulated subtitle offset, changed by onSeekStep
    private var seekOffsetMs: Int = 0
    /**
     * Holds the only subtitle search in flight; onSeekStep cancels it before starting another, so
     * only the newest offset's results reach the list.
     */
    private var loadJob: Job? = null

    // ── Subtitle auto-selection ───────────────────────────
    /** Auto-select a subtitle track based on user preference, then system language. */
    private fun autoSelectSubtitleTrack() {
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
            toLanguageName(prefSubLang)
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
                        name.contains(targetLangName) || name.contains(targetLangCode) -> 2 // Label Contains match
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
            matchesLanguageTrack(subtitle as SubtitleEntry, targetLangCode, targetLangName)
        } as SubtitleEntry?
        if (bestOnline != null) {
            // The subtitle loads only when the controls are hidden and none is active, so an
            // existing choice is kept; a match ends the method either way.
            if (!isControlsVisible && activeSubtitle == null) {
                Log.d(TAG, "Auto-selected online subtitle on-demand: ${bestOnline.language}")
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
    private fun autoSelectAudioTrack() {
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
        val targetLangName = toLanguageName(targetLangCode)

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
                    lang == targetLangCode || lang.startsWith(targetLangCode) || nameLang == targetLangCode || name.contains(targetLangCode) || name.contains(targetLangName) -> {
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
     * reset sets the offset to zero; otherwise changes add up, so +500, +500 and then -250 gives
     * 750.
     */
    private fun onSeekStep(offsetText: TextView?, editQuery: EditText?, offsetChangeMs: Int, reset: Boolean) {
        if (reset) {
            seekOffsetMs = 0
        } else {
            seekOffsetMs += offsetChangeMs
        }
        offsetText?.text = formatOffsetSeconds(seekOffsetMs.toLong())

        // Reload subtitles with updated offset if searching
        val query = editQuery?.text?.toString()?.trim() ?: ""
        if (query.isNotBlank()) {
            // The offset is captured now, so later steps don't change the value used by a job that
            // is already running.
            val offset = seekOffsetMs
            val id = getCurrentContentId()
            if (id != null && query.isNotBlank()) {
                loadJob?.cancel()
                loadJob = lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // The search runs on the IO dispatcher, and each result is copied with its
                        // delay set from the captured offset.
                        val results = quelleEngine?.search(query, this@VodPlayerActivity, id)
                            ?.map { r -> r.copy(secsToDelay = offset * 1000) }
                        if (results != null) {
                            subtitleTracks = results
                            // The list view must be updated on the main thread.
                            runOnUiThread { updateSubtitleList() }
                        }
                    } catch (_: Exception) {}
                }
            }
        }
    }

    /** Build the media item for a downloaded video, attaching its local subtitle files. */
    private fun buildOfflineMediaItem(download: DownloadedVideo): MediaItem {
        val path = download.filePath
        val subtitleLanguage = download.subtitleLanguage
        // Prefer an HLS playlist stored next to the download
        var file = File("$path.m3u8")
        if (!file.exists()) {
            file = File(download.filePath!!)
        }
        val uri = Uri.fromFile(file)
        val builder = MediaItem.Builder().setUri(uri)
        val subtitleConfigs = ArrayList<MediaItem.SubtitleConfiguration>()
        // Paths and languages are paired by index; a path without a language gets "unknown", and
        // empty or missing files are skipped.
        val subtitlePaths = parseStringList(download.subtitlePaths)
        val subtitleLanguages = parseStringList(download.subtitleLanguages)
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
            val subtitlePath = download.subtitlePath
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
    private fun languageDisplayName(code: String?, label: String): String {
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
}
