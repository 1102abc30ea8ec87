/*
 * Handles clicks for two dialogs, picked by kind: a video-quality picker that rewrites an
 * ExoPlayer's track selection parameters, and a PIN prompt that checks typed text against a stored
 * preference. The constructor slots are untyped and are cast per kind inside onClick. The creator
 * must pass objects in the exact order each branch expects, or the click throws
 * ClassCastException. The quality branch always dismisses its dialog, while the PIN branch
 * dismisses only on a match.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

// kind 0 applies a chosen video quality, any other kind checks the parental PIN
class DialogClickListener2(
    val target: Any?,
    val context: Context,
    val owner: Any?,
    val values: Any?,
    val view: KeyEvent.Callback?,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // Kind 0 slots: target is the chosen TrackOption, context the LocalPlayerActivity,
                // owner the ExoPlayer, values the list of Tracks.Group entries the option indexes
                // into, and view the Dialog to close.
                val option = target as TrackOption
                val player = context as LocalPlayerActivity
                val exoPlayer = owner as ExoPlayer
                val groups = values as ArrayList<*>
                val dialog = this.view as Dialog
                if (option.isAuto) {
                    // -1 marks that no fixed height is chosen, and clearing every video override
                    // hands video track choice back to the player's own selection.
                    player.selectedVideoHeight = -1
                    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        .build()
                    Toast.makeText(player, "Quality: Auto", Toast.LENGTH_SHORT).show()
                } else {
                    val group = option.groupIndex
                    val trackIndex = option.trackIndex
                    // groupIndex indexes values and trackIndex indexes that group's formats. For
                    // example, groupIndex 1 with trackIndex 2 reads the third format of the second
                    // group, and that format's height (say 720) is stored on the activity.
                    val mediaTrackGroup = (groups[group] as Tracks.Group).mediaTrackGroup
                    val format = mediaTrackGroup.getFormat(trackIndex)
                    player.selectedVideoHeight = format.height
                    // setOverrideForType replaces any earlier video override with one that pins
                    // this single track, and force-highest-bitrate is switched off in the same
                    // rebuild.
                    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                        .buildUpon()
                        .setOverrideForType(
                            TrackSelectionOverride(
                                mediaTrackGroup,
                                listOf(trackIndex)
                            )
                        )
                        .setForceHighestSupportedBitrate(false)
                        .build()
                    Toast.makeText(player, "Quality: ${option.label}", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }

            else -> {
                // Other kinds: target is the PIN field, owner the AlertDialog, values the callback
                // run on success, and view the error label.
                val editText = target as EditText
                val dialog = owner as AlertDialog
                val onSuccess = values as Function0<*>
                val error = this.view as TextView
                val entered = editText.text.toString()
                val savedPin = context.getSharedPreferences("parental_control_prefs", Context.MODE_PRIVATE)
                    .getString("pin_code", null)
                // If no PIN was ever saved, savedPin is null and the non-null entered string can
                // never equal it, so every attempt goes to the error path. On a match the dialog
                // is closed before onSuccess runs.
                if (entered == savedPin) {
                    dialog.dismiss()
                    onSuccess.invoke()
                } else {
                    // On a mismatch the field is emptied for the next try, and the error label is
                    // shown and stays visible.
                    error.visibility = View.VISIBLE
                    editText.text.clear()
                }
            }
        }
    }
}
