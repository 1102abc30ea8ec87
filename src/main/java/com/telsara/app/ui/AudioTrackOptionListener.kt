/*
 * Handles a click on one row of a live channel's audio track dialog. The row index is checked in
 * this order: fixed slot 0, then the three slot indexes held in shared Ref.IntRef holders, which
 * are read when the click happens. The first match opens the external audio dialog, clears the
 * saved external track, or switches between external and original audio. Any other row turns
 * external audio off and applies a Media3 track override for the row's AudioOption, then closes
 * the dialog.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class AudioTrackOptionListener(
    private val clickedIndex: Int,
    private val dialog: Dialog,
    private val activity: LocalPlayerActivity,
    private val removeIndex: Ref.IntRef,
    private val channelId: Int,
    private val externalIndex: Ref.IntRef,
    private val originalIndex: Ref.IntRef,
    private val audioGroups: ArrayList<Tracks.Group>,
    private val option: AudioOption,
    private val player: ExoPlayer
) : View.OnClickListener {
    override fun onClick(it: View?) {
        if (clickedIndex == 0) {
            dialog.dismiss()
            activity.showExternalAudioDialog()
            return
        }
        // Removes both the saved URL and the offset keyed by channelId, for example
        // live_ext_audio_url_42 and live_ext_audio_offset_42 for channel 42. It then turns
        // external audio off and reapplies the channel setup.
        if (clickedIndex == removeIndex.element) {
            val prefs = activity.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
            prefs.edit().remove("live_ext_audio_url_$channelId").remove("live_ext_audio_offset_$channelId").apply()
            activity.setExternalAudioActive(false)
            activity.setupExternalAudioForCurrentChannel()
            Toast.makeText(activity, "Custom audio track removed", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            return
        }
        if (clickedIndex == externalIndex.element) {
            activity.setExternalAudioActive(true)
            activity.setupExternalAudioForCurrentChannel()
            Toast.makeText(activity, "External audio enabled", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            return
        }
        if (clickedIndex == originalIndex.element) {
            activity.setExternalAudioActive(false)
            activity.setupExternalAudioForCurrentChannel()
            Toast.makeText(activity, "Original channel audio enabled", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            return
        }
        // External audio is turned off first so the chosen embedded track is the one heard.
        // setOverrideForType replaces any earlier audio override instead of stacking a second one.
        activity.setExternalAudioActive(false)
        activity.setupExternalAudioForCurrentChannel()
        val group = audioGroups[option.groupIndex]
        val trackOverride = TrackSelectionOverride(group.mediaTrackGroup, listOf(option.trackIndex))
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setOverrideForType(trackOverride).build()
        Toast.makeText(activity, "Audio: ${option.label}", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }
}
