/*
 * Builds the option lists of a video-on-demand player panel and applies the viewer's choices to an
 * ExoPlayer. refreshOptionsPanel reads the player's current track groups and the activity's source
 * and subtitle lists. It fills a shared item list with headers and options for the active tab,
 * switches which panel views are visible, and then tells the adapter to redraw. switchTab stores
 * the new tab in both the shared holder and the activity before it refreshes, so the two stay in
 * agreement. selectTrack turns a packed group/track position into a track-selection override, and
 * convertTimestamps shifts every cue time in subtitle text by an offset.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.providers.TvType
import java.util.Locale
import kotlin.jvm.internal.Ref

@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    // ── ARGUMENTS ────────────────────────────────────────────────────────────
    private lateinit var videoSources: List<StreamInfo>
    /**
     * Position in videoSources of the stream being played; in the Source tab, the source option
     * with this index is the one marked selected.
     */
    private var currentSourceIndex = 0
    private var episodeIndex     = 0
    /**
     * Panel options carry the index that indexOf finds in this list, so entries must stay in place
     * while the panel shows them. An entry whose name starts with "External" is listed under the
     * custom group instead of the provided ones.
     */
    private var subtitles     = ArrayList<SubtitleEntry>()
    /**
     * Compared by name only against provided subtitles when the panel decides which entry is
     * active.
     */
    private var activeSubtitle: SubtitleEntry? = null
    private var tvType: TvType   = TvType.Movie

    // ── PLAYER & DATA ────────────────────────────────────────────────────────
    private var exoPlayer: ExoPlayer? = null
    private var controller: c7.g_2? = null

    // ── CACHED VIEWS ─────────────────────────────────────────────────────────
    private var audioMenuView: View? = null
    private var controlsOverlay: View? = null

    // ── PANEL STATE ──────────────────────────────────────────────────────────
    private var currentTab = PanelTab.SOURCE

    // ── UI STATE ─────────────────────────────────────────────────────────────
    private var controlsShown = false
    private var isLocked      = false
    private var selectedEpPos    = 0
    private var currentSeasonIndex = 0
    private var currentUrl: String? = null
    private var brightnessDialog: Dialog? = null

    companion object {
        /**
         * Strips whitespace followed by digits at the very end of a name, e.g. "English 2" becomes
         * "English".
         */
        private val TRAILING_NUMBER_REGEX = "\\s+\\d+$".toRegex()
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
            items: MutableList<PanelItem>,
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
            adapter: PanelAdapter,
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
                updateSubtitleOffsetText(activity, subtitleOffsetLabel)
            }

            when (currentTab.element) {
                PanelTab.QUALITY -> {
                    if (videoGroups.isNotEmpty()) {
                        val overrides = player.trackSelectionParameters.overrides
                        items.add(PanelHeader("Adaptive Quality"))
                        // Auto counts as selected only when the parameters hold no overrides at
                        // all, for any track type.
                        items.add(PanelOption("Auto", PanelTab.QUALITY, isSelected = overrides.isEmpty()))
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
                                items.add(PanelOption(label, PanelTab.QUALITY, groupIndex, trackIndex, selected))
                            }
                        }
                    }
                    // If nothing selectable was added, a single header explains that the tab is
                    // empty.
                    if (items.none { it is PanelOption }) {
                        items.add(PanelHeader("No quality options available"))
                    }
                }

                PanelTab.SUBTITLE -> {
                    items.add(PanelHeader("Subtitles"))
                    // Subtitles count as off when the whole text track type is disabled in the
                    // selection parameters.
                    val subtitlesOff = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
                    val hasExternal = activity.subtitles.any { it.name.startsWith("External") }
                    val addLabel = if (hasExternal) "Edit / Sync custom subtitle (SRT)" else "+ Add external subtitle (SRT)"
                    // This action entry uses -2 for both indices instead of a track position, and
                    // its final flag is set.
                    items.add(PanelOption(addLabel, PanelTab.SUBTITLE, -2, -2, false, true))
                    items.add(PanelOption("Off", PanelTab.SUBTITLE, isSelected = subtitlesOff))

                    textGroups.forEachIndexed { groupIndex, group ->
                        for (trackIndex in 0 until group.length) {
                            val format = group.getTrackFormat(trackIndex)
                            val label = format.label
                                ?: displayLanguage(format.language, format.language ?: "Track ${groupIndex + 1}")
                            // An embedded track shows as selected only while text is enabled and
                            // the player has actually selected that track.
                            val selected = !subtitlesOff && group.isSelected && group.isTrackSelected(trackIndex)
                            items.add(PanelOption(label, PanelTab.SUBTITLE, groupIndex, trackIndex, selected))
                        }
                    }

                    val providedSubs = activity.subtitles.filter { !it.name.startsWith("External", ignoreCase = true) }
                    val externalSubs = activity.subtitles.filter { it.name.startsWith("External", ignoreCase = true) }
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
                            val groupName = PAREN_REGEX.replace(TRAILING_NUMBER_REGEX.replace(sub.name, ""), "").trim()
                            val groupKey = groupName.lowercase(Locale.ROOT)
                            if (groupKey != lastGroupKey) {
                                items.add(PanelHeader(groupName))
                                lastGroupKey = groupKey
                            }
                            // The position in the full subtitles list, not in providedSubs, is
                            // passed as the option's group index.
                            val index = activity.subtitles.indexOf(sub)
                            // A provided subtitle is active when its name matches activeSubtitle
                            // or its URL equals the loaded URI. For an http URL, it is also active
                            // when the URI contains the file's base name: ".../subs/en_42.srt" is
                            // matched by "en_42".
                            val isActive = activity.activeSubtitle?.name == sub.name ||
                                (currentSubUri != null && (currentSubUri == url ||
                                    (url.startsWith("http") &&
                                        currentSubUri.contains(url.substringAfterLast('/').substringBeforeLast(".")))))
                            items.add(PanelOption(sub.name, PanelTab.SUBTITLE, index, isSelected = !subtitlesOff && isActive))
                        }
                    }

                    if (externalSubs.isNotEmpty()) {
                        items.add(PanelHeader("Custom"))
                        for (sub in externalSubs) {
                            val index = activity.subtitles.indexOf(sub)
                            // Custom subtitles are matched only by exact URI equality.
                            val isActive = currentSubUri != null && currentSubUri == sub.url
                            items.add(PanelOption(sub.name, PanelTab.SUBTITLE, index, isSelected = !subtitlesOff && isActive))
                        }
                    }

                    // The removal action is offered only while an external subtitle exists, and it
                    // carries -3 as its group index.
                    if (hasExternal) {
                        items.add(PanelOption("\u00e2\u0153\u2022 Remove external subtitle", PanelTab.SUBTITLE, -3, isSelected = false))
                    }
                }

                PanelTab.SOURCE -> {
                    // Audio tracks are listed in the Source tab, ahead of the stream sources.
                    val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
                    if (audioGroups.isNotEmpty()) {
                        items.add(PanelHeader("Audio Tracks"))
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
                                    ?: displayLanguage(format.language, format.language ?: "Audio ${groupIndex + 1}")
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
                                items.add(PanelOption(label, PanelTab.SOURCE, groupIndex, trackIndex, selected, false))
                            }
                        }
                    }

                    items.add(PanelHeader("Video Stream Sources"))
                    // The section header is added even when there are no sources, followed by a
                    // second header saying so.
                    if (activity.videoSources.isEmpty()) {
                        items.add(PanelHeader("No sources available"))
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
                            items.add(PanelOption(name, PanelTab.SOURCE, index, 0, index == activity.currentSourceIndex, true))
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
            items: MutableList<PanelItem>,
            player: ExoPlayer,
            optionsHeader: View?,
            optionsList: RecyclerView,
            settingsPanel: View?,
            subtitleSyncPanel: View?,
            adapter: PanelAdapter,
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
                "${msTo(start + offsetMs)} --> ${msTo(end + offsetMs)}"
            }
        }
    }
}
