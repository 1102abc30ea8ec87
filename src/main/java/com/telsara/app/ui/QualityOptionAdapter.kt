/*
 * Shows video quality choices in a dialog and applies the tapped one to an ExoPlayer. The check
 * mark on each row comes from the hasOverrides flag and the overrides snapshot passed in, not from
 * the player's live parameters. A tap either clears video overrides, for the auto row, or pins one
 * track of a group, and then closes the dialog.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.google.common.collect.ImmutableMap
import com.telsara.app.R
import java.util.ArrayList

class QualityOptionAdapter(
    val activity: LocalPlayerActivity,
    val options: ArrayList<TrackOption>,
    val hasOverrides: Boolean,
    val overrides: ImmutableMap<TrackGroup, TrackSelectionOverride>,
    val trackGroups: ArrayList<Tracks.Group>,
    val player: ExoPlayer,
    val dialog: Dialog
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = options.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = options[position]
        val name = holder.itemView.findViewById<TextView>(R.id.tv_quality_name)
        val check = holder.itemView.findViewById<ImageView>(R.id.img_check)

        name.text = option.label

        // The auto row is checked only when no override existed at construction.
        val isSelected = if (option.isAuto) {
            !hasOverrides // Auto selected if no overrides
        } else {
            // groupIndex must be a valid index into trackGroups, or this throws
            // IndexOutOfBoundsException.
            val group = trackGroups[option.groupIndex].mediaTrackGroup
            val override = overrides[group]
            // The == true turns a missing override into unchecked, so a row is checked only if its
            // group has an override listing this trackIndex.
            override?.trackIndices?.contains(option.trackIndex) == true
        }

        activity.styleOption(name, check, isSelected)

        holder.itemView.setOnClickListener {
            if (option.isAuto) {
                // Only video overrides are removed; audio and text overrides stay.
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .build()
            } else {
                val group = trackGroups[option.groupIndex].mediaTrackGroup
                // setOverrideForType replaces any existing override of the same track type, so at
                // most one video group stays pinned.
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(
                        TrackSelectionOverride(group, option.trackIndex)
                    )
                    .build()
            }
            dialog.dismiss()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.item_quality_option, parent, false)
        // The holder holds no views, so each bind looks up its views again with findViewById.
        return object : RecyclerView.ViewHolder(view) {}
    }
}
