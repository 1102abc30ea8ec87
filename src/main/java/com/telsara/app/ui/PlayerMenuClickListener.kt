/*
 * Handles taps on entries in two video players' settings menus and on a prompt dialog, choosing
 * the work by the integer mode passed at construction. The four constructor slots are untyped and
 * are cast again on every click, so the meaning of each slot depends on the mode. In the player
 * modes, each tap either changes Media3 track selection parameters in place or rebuilds the media
 * item from another source, then shows a toast and closes the menu dialog. The last mode opens a
 * configured channel link and records the prompt's state in SharedPreferences before dismissing
 * it.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import com.google.android.material.checkbox.MaterialCheckBox
import com.telsara.app.MainActivity
import com.telsara.app.R
import app.channels.ConfigManager
import subtitles.SubtitlePrefs

/**
 * Click handler shared by the Shorts player menu (mode 0), the VOD player menu (mode 1)
 * and the Telegram prompt of [MainActivity] (any other mode).
 */
class PlayerMenuClickListener(private val item: Any, private val callback: KeyEvent.Callback, private val dialog: Any, private val exoPlayer: Any, private val viewId: Int) : View.OnClickListener {
    /**
     * Fixes the mode at 1 for the VOD menu. The dialog goes into the third slot and the player
     * into the fourth, which matches the casts made in the mode 1 branch of onClick.
     */
    constructor(option: OptionItem, activity: VodPlayerActivity, exoPlayer: ExoPlayer, dialog: Dialog) : this(
        option,
        activity,
        dialog,
        exoPlayer,
        1
    )

    /**
     * The casts below run on every tap, so a listener built with the wrong object types for its
     * mode only fails here, with a ClassCastException.
     */
    override fun onClick(view: View) {
        when(this.viewId) {
            0 -> {
                val trackOption= this.item as OptionItem
                val player = this.callback as ShortsPlayerActivity
                val player2 = this.exoPlayer as ExoPlayer
                val dialog = this.dialog as Dialog
                // The enum ordinal picks the branch: 0 changes quality, 1 changes subtitles and 2
                // changes audio or server. Any other ordinal matches no branch, so nothing happens
                // and the dialog stays open.
                val groupIndex = trackOption.type.ordinal
                val index = trackOption.trackIndex
                val ltrackOption = trackOption.isExternal
                val label = trackOption.label
                val groupIndex2 = trackOption.groupIndex
                if (groupIndex == 0) {
                    // An external quality option names an entry in player.sources by its
                    // groupIndex, rather than a track inside the current stream.
                    if (ltrackOption) {
                        val i = groupIndex2

                        // Picking the source that is already playing changes nothing, and the
                        // dialog is simply dismissed below.
                        if (i != player.selectedSourceIndex) {
                            // The position is read before stop(), because stopping and clearing
                            // reset the player. It is then handed to ShortsPlayerListener together
                            // with the activity.
                            val position = player2.currentPosition
                            player.selectedSourceIndex = i
                            // The index must be valid for sources. selectedSourceIndex is already
                            // updated by the time this lookup runs, so an index out of range would
                            // throw after the field had changed.
                            val item = player.sources[i]

                            // These calls go through the activity's own nullable player property,
                            // while the position above came from the ExoPlayer passed into this
                            // listener.
                            player.player?.stop()
                            player.player?.clearMediaItems()

                            // The item is rebuilt with the current externalSubtitles, so
                            // side-loaded subtitles are kept across the source change.
                            val e = player.buildMediaItem(
                                item.url,
                                player.externalSubtitles
                            )
                            player.player?.setMediaItem(e)
                            player.player?.prepare()
                            player.player?.playWhenReady = true


                            // A new listener is added after prepare on each switch, and it carries
                            // the position saved before the reload.
                            player.player?.addListener(ShortsPlayerListener(player, position))

                            Toast.makeText(player, "Quality: $label", Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        // Only supported groups of type 2 (C.TRACK_TYPE_VIDEO) are kept, in player
                        // order. groupIndex indexes this filtered list, not tracks.groups. For
                        // example, with groups [audio, video, text, video], index 1 means
                        // tracks.groups[3].
                        val tracks = player2.currentTracks
                        val list = ArrayList<Tracks.Group>()
                        for (element in tracks.groups) {
                            if (element.type == 2 && element.isSupported) {
                                list.add(element)
                            }
                        }

                        // The "Auto" label removes every video override, so the track selector is
                        // free to pick video tracks itself again.
                        if (label == "Auto") {
                            player2.trackSelectionParameters = player2.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(2)
                                .build()
                        } else if (groupIndex2 >= 0 && groupIndex2 < list.size) {
                            // The override pins exactly one track, trackIndex, within the chosen
                            // group. setOverrideForType replaces any earlier video override
                            // instead of adding to it.
                            val group = list[groupIndex2].mediaTrackGroup
                            player2.trackSelectionParameters = player2.trackSelectionParameters
                                .buildUpon()
                                .setOverrideForType(
                                    TrackSelectionOverride(
                                        group,
                                        listOf(index)
                                    )
                                )
                                .build()
                        }
                        Toast.makeText(player, "Quality: $label", Toast.LENGTH_SHORT).show()
                    }
                    dialog.dismiss()
                } else if (groupIndex == 1) {
                    // "Off" disables the whole text track type (3). Later subtitle picks must turn
                    // it back on, which both subtitle branches below do.
                    if (label == "Off") {
                        player2.trackSelectionParameters = player2.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(3, true)
                            .build()
                        Toast.makeText(player, "Subtitles: Off", Toast.LENGTH_SHORT).show()
                    } else if (ltrackOption) {
                        // An unknown external index returns at once, and that return also skips
                        // the dismiss at the end of this branch.
                        val sub = player.externalSubtitles.getOrNull(groupIndex2) ?: return
                        val position = player2.currentPosition
                        // Subtitle configurations are rebuilt for every external subtitle, and
                        // only the chosen one gets the default flag. The MIME type comes from the
                        // URL with its query string removed, compared without regard to case. For
                        // example, "a/en.SRT?x=1" becomes "a/en.SRT", which maps to SubRip. Any
                        // extension not listed is treated as WebVTT.
                        val subConfigs = player.externalSubtitles.mapIndexed { i, s ->
                            val subUrl = s.url.substringBefore("?")
                            val mimeType = when {
                                subUrl.endsWith(".srt", ignoreCase = true) -> MimeTypes.APPLICATION_SUBRIP
                                subUrl.endsWith(".ssa", ignoreCase = true) || subUrl.endsWith(
                                    ".ass",
                                    ignoreCase = true
                                ) -> MimeTypes.TEXT_SSA

                                subUrl.endsWith(".ttml", ignoreCase = true) || subUrl.endsWith(
                                    ".xml",
                                    ignoreCase = true
                                ) || subUrl.endsWith(".dfxp", ignoreCase = true) -> MimeTypes.APPLICATION_TTML

                                else -> MimeTypes.TEXT_VTT
                            }
                            MediaItem.SubtitleConfiguration.Builder(s.url.toUri())
                                .setMimeType(mimeType)
                                .setLanguage(player.normalizeLanguageCode(s.name))
                                .setLabel(s.name)
                                .setSelectionFlags(if (i == groupIndex2) C.SELECTION_FLAG_DEFAULT else 0)
                                .build()
                        }
                        // The new item is built from just the selected source URL and the subtitle
                        // list.
                        val newItem = MediaItem.Builder()
                            .setUri(player.sources[player.selectedSourceIndex].url.toUri())
                            .setSubtitleConfigurations(subConfigs)
                            .build()
                        // Passing the saved position resumes playback where it was. Text is
                        // re-enabled before prepare, so an earlier "Off" does not hide the newly
                        // chosen subtitle.
                        player2.setMediaItem(newItem, position)
                        player2.trackSelectionParameters = player2.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(3, false)
                            .build()
                        player2.prepare()
                        Toast.makeText(
                            player,
                            "Subtitles: ${sub.name}",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Embedded subtitles come from supported groups of type 3 (text), indexed
                        // the same way as the video list above.
                        val tracks = player2.currentTracks
                        val list = ArrayList<Tracks.Group>()
                        for (element in tracks.groups) {
                            if (element.type == 3 && element.isSupported) {
                                list.add(element)
                            }
                        }

                        // When the index is out of range, nothing is changed and no toast appears,
                        // but the dialog is still dismissed.
                        if (groupIndex2 >= 0 && groupIndex2 < list.size) {
                            val group = list[groupIndex2].mediaTrackGroup
                            // Re-enabling text and setting the override happen in one build, so
                            // both take effect in a single parameter update.
                            player2.trackSelectionParameters = player2.trackSelectionParameters
                                .buildUpon()
                                .setTrackTypeDisabled(3, false)
                                .setOverrideForType(
                                    TrackSelectionOverride(
                                        group,
                                        listOf(index)
                                    )
                                )
                                .build()
                            Toast.makeText(player, "Subtitles: $label", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                    dialog.dismiss()
                } else if (groupIndex == 2) {
                    // In this mode the audio options are separate sources. The switch reloads the
                    // whole item, but unlike the quality switch it neither saves the position nor
                    // adds a listener.
                    val i = groupIndex2
                    if (i != player.selectedSourceIndex) {
                        player.selectedSourceIndex = i
                        val item = player.sources[i]

                        player.player?.stop()
                        player.player?.clearMediaItems()

                        val e = player.buildMediaItem(
                            item.url,
                            player.externalSubtitles
                        )
                        player.player?.setMediaItem(e)
                        player.player?.prepare()
                        player.player?.playWhenReady = true

                        Toast.makeText(
                            player,
                            "Audio: $label",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    dialog.dismiss()
                }
            }
            1 -> {
                // Mode 1 is for the VOD activity. The slots are unpacked under the same rules as
                // in mode 0.
                val trackOption2= this.item as OptionItem
                val player3 = this.callback as VodPlayerActivity
                val player4 = this.exoPlayer as ExoPlayer
                val dialog22 = this.dialog as Dialog
                val groupIndex22 = trackOption2.type.ordinal
                val isExternal2 = trackOption2.isExternal
                val nindex2 = trackOption2.trackIndex
                val label2 = trackOption2.label
                val grpIndex2 = trackOption2.groupIndex
                if (groupIndex22 == 0) {
                    if (isExternal2) {
                        val sIndex = grpIndex2

                        // Choosing the current source changes nothing.
                        if (sIndex != player3.currentSourceIndex) {
                            // The position is captured before initializePlayer runs. It is passed
                            // to VodPlayerListener3, which is attached to whatever exoPlayer the
                            // activity holds once initialization has finished.
                            val pos = player4.currentPosition
                            player3.currentSourceIndex = sIndex
                            // Each videoSources entry is cast to VodSource, so any other element
                            // type throws at this point.
                            player3.currentUrl = (player3.videoSources[sIndex] as VodSource).url
                            player3.initializePlayer()
                            player3.exoPlayer?.addListener(VodPlayerListener3(player3, pos))
                            Toast.makeText(
                                player3,
                                "Quality: $label2",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // This collects supported video groups (type 2), and grpIndex indexes this
                        // filtered list.
                        val tracks2 = player4.currentTracks
                        val list2 = ArrayList<Tracks.Group>()
                        for (element2 in tracks2.groups) {
                            if (element2.type == 2 && element2.isSupported) {
                                list2.add(element2)
                            }
                        }

                        // "Auto" clears the video overrides. As in mode 0, the toast appears even
                        // when no override was changed.
                        if (label2 == "Auto") {
                            player4.trackSelectionParameters = player4.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(2)
                                .build()
                        } else if (grpIndex2 >= 0 && grpIndex2 < list2.size) {
                            val group2 = list2[grpIndex2].mediaTrackGroup
                            player4.trackSelectionParameters = player4.trackSelectionParameters
                                .buildUpon()
                                .setOverrideForType(
                                    TrackSelectionOverride(
                                        group2,
                                        listOf(nindex2)
                                    )
                                )
                                .build()
                        }
                        Toast.makeText(player3, "Quality: $label2", Toast.LENGTH_SHORT).show()
                    }
                    dialog22.dismiss()
                } else if (groupIndex22 == 1) {
                    // Two negative group indexes act as special menu entries. -3 removes the
                    // external subtitle, and -2 opens the editor for an external subtitle URL. In
                    // both cases the menu is dismissed first.
                    if (grpIndex2 == -3) {
                        dialog22.dismiss()
                        player3.removeExternalSubtitle()
                    } else if (grpIndex2 == -2) {
                        dialog22.dismiss()

                        // Without a content id there is no key under which to store the settings,
                        // so the menu only closes.
                        val movieId = player3.getCurrentContentId()
                        if (movieId != null) {
                            val d = Dialog(player3)
                            d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
                            d.setCancelable(true)
                            d.setCanceledOnTouchOutside(true)
                            d.setContentView(R.layout.dialog_external_subtitle)

                            // The dialog width is 60% of the screen, clamped between 300dp and
                            // 380dp. For example, a screen 1920px wide at density 2 gives a
                            // desired 1152, a minimum of 600 and a maximum of 760, so the result
                            // is 760px.
                            val win = d.window
                            if (win != null) {
                                win.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

                                val dm = player3.resources.displayMetrics
                                val lp = win.attributes
                                val density = dm.density
                                val desiredWidth = (dm.widthPixels * 0.6f).toInt()
                                val minWidth = (300 * density).toInt()
                                val maxWidth = (380 * density).toInt()
                                lp.width = desiredWidth.coerceIn(minWidth, maxWidth)
                                lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                                win.attributes = lp

                                // The window is docked to the end edge and centred vertically, and
                                // it uses the settings drawer animation.
                                win.setGravity(android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL)
                                win.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
                            }

                            // Each view lookup may return null, and every use below goes through
                            // ?., so a view missing from the layout is skipped without a crash.
                            val etUrl: EditText? = d.findViewById(R.id.et_subtitle_url)
                            val btnBrowse: ImageButton? = d.findViewById(R.id.btn_browse_file)
                            val tvOffset: TextView? = d.findViewById(R.id.tv_timing_offset)
                            val btnMinusLarge: Button? = d.findViewById(R.id.btn_offset_minus_large)
                            val btnMinus: Button? = d.findViewById(R.id.btn_offset_minus)
                            val btnReset: Button? = d.findViewById(R.id.btn_reset_sync)
                            val btnPlus: Button? = d.findViewById(R.id.btn_offset_plus)
                            val btnPlusLarge: Button? = d.findViewById(R.id.btn_offset_plus_large)
                            val btnDelete: Button? = d.findViewById(R.id.btn_delete)
                            val btnCancel: Button? = d.findViewById(R.id.btn_cancel)
                            val btnSave: Button? = d.findViewById(R.id.btn_save)

                            // The saved URL and timing offset are stored per content id, under
                            // "vod_ext_sub_url_<id>" and "vod_ext_sub_offset_<id>". When a key is
                            // absent, they default to an empty string and 0.
                            val prefs = SubtitlePrefs.prefs(player3)
                            val existingUrl = prefs.getString("vod_ext_sub_url_$movieId", "") ?: ""
                            val existingOffset = SubtitlePrefs.prefs(player3).getInt("vod_ext_sub_offset_$movieId", 0)

                            etUrl?.setText(existingUrl)
                            // The saved offset is written into the activity's currentPositionMs
                            // field and shown, formatted, in tvOffset.
                            player3.currentPositionMs = existingOffset
                            tvOffset?.text = VodPlayerActivity.formatOffset(existingOffset.toLong())

                            // Delete is shown only when a URL has already been saved for this
                            // content.
                            btnDelete?.visibility = if (existingUrl.isNotBlank()) View.VISIBLE else View.GONE

                            // All five offset buttons share the same tvOffset and etUrl, and they
                            // are told apart by the codes 0 to 4 in the button order from large
                            // minus to large plus.
                            btnBrowse?.setOnClickListener(ClickListener(8, player3, etUrl as Any))
                            btnMinusLarge?.setOnClickListener(SeekClickListener(player3, tvOffset, etUrl, 0))
                            btnMinus?.setOnClickListener(SeekClickListener(player3, tvOffset, etUrl, 1))
                            btnReset?.setOnClickListener(SeekClickListener(player3, tvOffset, etUrl, 2))
                            btnPlus?.setOnClickListener(SeekClickListener(player3, tvOffset, etUrl, 3))
                            btnPlusLarge?.setOnClickListener(SeekClickListener(player3, tvOffset, etUrl, 4))
                            btnDelete?.setOnClickListener(ClickListener(9, player3, d))
                            btnCancel?.setOnClickListener(DialogClickListener(d, 4))
                            btnSave?.setOnClickListener(EditTextDialogClickListener(etUrl, player3, d, 1))

                            d.setOnShowListener(EditTextDialogListener(etUrl, 1))

                            d.show()
                        }
                    } else if (label2 == "Off") {
                        // "Off" disables the text track type in the VOD player.
                        player4.trackSelectionParameters = player4.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(3, true)
                            .build()
                        Toast.makeText(player3, "Subtitles: Off", Toast.LENGTH_SHORT).show()
                    } else if (isExternal2) {
                        // An unknown index returns without dismissing the dialog. Unlike mode 0,
                        // only the chosen subtitle is attached, and it is flagged both default and
                        // forced.
                        val sub = player3.subtitleTracks.getOrNull(grpIndex2) ?: return
                        val sUrl = sub.url
                        val sLabel = sub.name
                        val pos = player4.currentPosition
                        val subItem = MediaItem.SubtitleConfiguration.Builder(sUrl.toUri())
                            .setMimeType(
                                when {
                                    // This uses the same extension-to-MIME mapping as mode 0. The
                                    // query string is stripped before each test, and VTT is the
                                    // fallback.
                                    sUrl.substringBefore("?")
                                        .endsWith(".srt", true) -> MimeTypes.APPLICATION_SUBRIP

                                    sUrl.substringBefore("?")
                                        .endsWith(".ssa", true) || sUrl.substringBefore("?")
                                        .endsWith(".ass", true) -> MimeTypes.TEXT_SSA

                                    sUrl.substringBefore("?")
                                        .endsWith(".ttml", true) || sUrl.substringBefore("?")
                                        .endsWith(".xml", true) || sUrl.substringBefore("?")
                                        .endsWith(".dfxp", true) -> MimeTypes.APPLICATION_TTML

                                    else -> MimeTypes.TEXT_VTT
                                }
                            )
                            .setLanguage(VodPlayerActivity.toIsoLanguageCode(sLabel))
                            .setLabel(sLabel)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED)
                            .build()
                        // With no current stream URL the method returns before touching the
                        // player, and the dialog stays open.
                        val streamUrl = player3.currentUrl ?: return
                        val newItem = MediaItem.Builder()
                            .setUri(streamUrl.toUri())
                            .setSubtitleConfigurations(listOf(subItem))
                            .build()
                        // The item is replaced at the saved position. Text is re-enabled so an
                        // earlier "Off" does not suppress the subtitle, and then the player is
                        // prepared.
                        player4.setMediaItem(newItem, pos)
                        player4.trackSelectionParameters = player4.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(3, false)
                            .build()
                        player4.prepare()
                        Toast.makeText(
                            player3,
                            "Subtitles: $sLabel",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Embedded subtitles are selected from supported type 3 groups, by their
                        // index in the filtered list.
                        val tracks2 = player4.currentTracks
                        val list2 = ArrayList<Tracks.Group>()
                        for (element2 in tracks2.groups) {
                            if (element2.type == 3 && element2.isSupported) {
                                list2.add(element2)
                            }
                        }
                        // An index out of range makes no change and shows no toast, and the dialog
                        // is dismissed after this branch.
                        if (grpIndex2 >= 0 && grpIndex2 < list2.size) {
                            val group = list2[grpIndex2].mediaTrackGroup
                            player4.trackSelectionParameters = player4.trackSelectionParameters
                                .buildUpon()
                                .setTrackTypeDisabled(3, false)
                                .setOverrideForType(
                                    TrackSelectionOverride(
                                        group,
                                        listOf(nindex2)
                                    )
                                )
                                .build()
                            Toast.makeText(
                                player3,
                                "Subtitles: $label2",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    dialog22.dismiss()
                } else if (groupIndex22 == 2) {
                    // An external option in this branch switches servers. The index names an entry
                    // in videoSources.
                    if (isExternal2) {
                        val sIndex = grpIndex2
                        if (sIndex != player3.currentSourceIndex) {
                            player3.currentSourceIndex = sIndex
                            val source = player3.videoSources[sIndex] as VodSource
                            val referer = source.referer
                            player3.currentUrl = source.url
                            // The "Referer" extra on the activity's intent is set from the new
                            // source. When the source has none, the extra is removed, so a value
                            // from a previous server does not remain.
                            if (!referer.isNullOrBlank()) {
                                player3.intent.putExtra("Referer", referer)
                            } else {
                                player3.intent.removeExtra("Referer")
                            }
                            // The audio and subtitle selections are reset to -1 before the player
                            // is rebuilt for the new server.
                            player3.selectedAudioIndex = -1
                            player3.selectedSubtitleIndex = -1
                            player3.initializePlayer()
                            Toast.makeText(
                                player3,
                                "Server: $label2",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // Embedded audio is chosen from supported groups of type 1
                        // (C.TRACK_TYPE_AUDIO).
                        val tracks2 = player4.currentTracks
                        val list2 = ArrayList<Tracks.Group>()
                        for (element2 in tracks2.groups) {
                            if (element2.type == 1 && element2.isSupported) {
                                list2.add(element2)
                            }
                        }
                        if (grpIndex2 >= 0 && grpIndex2 < list2.size) {
                            val group = list2[grpIndex2].mediaTrackGroup
                            // The chosen track's language also becomes the preferred audio
                            // language, next to the override. A null language is passed as it is.
                            val format = group.getFormat(nindex2)
                            player4.trackSelectionParameters = player4.trackSelectionParameters
                                .buildUpon()
                                .setOverrideForType(TrackSelectionOverride(group, listOf(nindex2)))
                                .setPreferredAudioLanguage(format.language)
                                .build()
                            Toast.makeText(
                                player3,
                                "Audio: $label2",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    dialog22.dismiss()
                }
            }
            else -> {
                // In this mode the slots hold different types: the activity, an optional checkbox,
                // SharedPreferences and an AlertDialog.
                val player5exoPD = this.item as MainActivity
                val dontShowBox = this.callback as MaterialCheckBox?
                val prefs = this.dialog as SharedPreferences
                val dialogCompat = this.exoPlayer as AlertDialog

                try {
                    // A null or empty configured URL falls back to the built-in link. Any
                    // exception from startActivity, such as when no app handles the link, is
                    // caught and reported with a toast.
                    val configuredUrl = ConfigManager.telegramUrl ?: ""
                    val telegramLink = if (configuredUrl.isEmpty()) "https://t.me/example_channel" else configuredUrl
                    player5exoPD.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(telegramLink)))
                } catch (e: Exception) {
                    Toast.makeText(player5exoPD, player5exoPD.getString(R.string.msg_error_open_url), Toast.LENGTH_SHORT).show()
                }

                // A missing checkbox counts as unchecked. Both values are saved whether or not the
                // link opened, and apply() writes them asynchronously.
                val isNeverShow = dontShowBox?.isChecked ?: false
                prefs.edit()
                    .putLong("telegram_dialog_last_shown", System.currentTimeMillis())
                    .putBoolean("telegram_dialog_never_show", isNeverShow)
                    .apply()
                // The prompt is always dismissed after the preferences are written.
                dialogCompat.dismiss()
            }
        }
    }
}
