/*
 * Builds the ordered subtitle list for the player from a flat list of SubtitleEntry values. Tracks
 * whose lang begins with "External" pass through unchanged and lead the result. Every other track
 * is deduplicated by URL, grouped by its decoded language key, capped per group and relabelled.
 * The groups are then ordered by the saved subtitle-language preference, with the activity's
 * locale as the fallback.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import java.util.Locale

@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    lateinit var playerView: PlayerView
    lateinit var currentUrl: String
    var h0: Int = 0
    var autoNextJob: Job? = null
    lateinit var backButton: View
    lateinit var prevEpisodeButton: View
    lateinit var audioMenuView: View
    lateinit var aspectRatioButton: View
    lateinit var brightnessSlider: View
    var retryCount: Int = 0

    lateinit var subtitleDialog: Dialog
    /**
     * Its display language stands in for the preferred subtitle language when the saved preference
     * is "default" or "off".
     */
    lateinit var locale: Locale

    companion object {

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
            allEmbedded: List<SubtitleEntry>
        ): List<SubtitleEntry> {

            // The prefix test ignores case, so "external 1" also matches.
            fun isExternal(track: SubtitleEntry): Boolean =
                track.lang.startsWith("External", ignoreCase = true)

            fun norm(raw: String): String =
                raw.trim().lowercase(Locale.ROOT)

            // Despite the name, this holds the tracks labelled External, in their input order.
            val embeddedOnly = allEmbedded.filter { isExternal(it) }
            val externalOnly = allEmbedded.filter { !isExternal(it) }

            val filteredExternal = externalOnly.distinctBy { norm(it.url) }
            val externalGrouped = filteredExternal
                .groupBy { decodeConfigValue(it.lang) }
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
                    val priorityTracks = mutableListOf<SubtitleEntry>().apply {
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
                            track.copy(lang = label)
                        }
                }

            // Any failure while reading preferences falls back to "English".
            val localizedName = try {
                val appPrefs = activity.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                val savedPref = appPrefs.getString("vod_pref_sub_lang", "default") ?: "default"
                when (savedPref) {
                    "default", "off" -> activity.locale.displayLanguage
                    else -> toLanguageName(savedPref)
                }
            } catch (e: Exception) {
                "English"
            }

            // Returns 0 for the preferred language's name, 1 for English by code prefix or name,
            // and 2 otherwise. When the preference is English, English tracks rank 0.
            fun getLangPriority(code: String): Int {
                val name = toLanguageName(code)
                return when {
                    name.equals(localizedName, ignoreCase = true) -> 0
                    code.startsWith("en", ignoreCase = true) || name.equals("English", ignoreCase = true) -> 1
                    else -> 2
                }
            }

            // Sorts by priority, then by the lower-cased key, with blank keys sorted as "und". The
            // sort is stable, so equal keys keep their group order.
            val sortedExternal = externalGrouped.map { entry ->
                Pair(entry, decodeConfigValue(entry.lang))
            }.sortedWith(compareBy<Pair<SubtitleEntry, String>> { (_, langCode) ->
                getLangPriority(langCode)
            }.thenBy { (_, langCode) ->
                langCode.ifBlank { "und" }.lowercase(Locale.ROOT)
            }).map { it.first }

            // The External-labelled tracks always come before the sorted rest.
            return embeddedOnly + sortedExternal
        }

    }
}
