package com.telsara.app.ui

import android.app.Dialog
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

/**
 * Rows of the shorts settings drawer: headers and options. Choosing an option applies it to the
 * player (a video quality or Auto, a subtitle track or Off, a source) and closes the drawer. The
 * drawer rebuilds [items] in place, so the adapter keeps that list.
 */
@UnstableApi
class SettingsAdapter(
    val items: ArrayList<AbstractViewBase>,
    val activity: ShortsPlayerActivity,
    val initialTab: PanelTab,
    val dialog: Dialog,
    private val player: ExoPlayer,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (items[position] is HeaderItem) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.item_settings_header else R.layout.item_quality_option
        return QualityViewHolder(activity.layoutInflater.inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (item is HeaderItem) {
            holder.itemView.findViewById<TextView>(R.id.tv_header_title).text = item.title
            return
        }
        val option = item as OptionItem
        val nameText = holder.itemView.findViewById<TextView>(R.id.tv_quality_name)
        val checkIcon = holder.itemView.findViewById<ImageView>(R.id.img_check)
        nameText.text = option.label
        if (option.selected) {
            nameText.setTextColor(ContextCompat.getColor(activity, R.color.secondary))
            nameText.typeface = Typeface.DEFAULT_BOLD
            checkIcon.visibility = View.VISIBLE
        } else {
            nameText.setTextColor(ContextCompat.getColor(activity, R.color.on_surface))
            nameText.typeface = Typeface.DEFAULT
            checkIcon.visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            apply(option)
            dialog.dismiss()
        }
    }

    private fun apply(option: OptionItem) {
        when (option.type) {
            PanelTab.QUALITY -> {
                val groups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO && it.isSupported }
                val group = groups.getOrNull(option.groupIndex)
                player.trackSelectionParameters = if (group == null) {
                    // "Auto" carries no group: adaptive selection again
                    player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
                } else {
                    player.trackSelectionParameters.buildUpon()
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(option.trackIndex)))
                        .build()
                }
            }
            PanelTab.SUBTITLE -> {
                val groups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
                val group = groups.getOrNull(option.groupIndex)
                player.trackSelectionParameters = if (group == null) {
                    // "Off"
                    player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                } else {
                    // External subtitle rows carry no track index: their group holds one track
                    val trackIndex = if (option.trackIndex >= 0) option.trackIndex else 0
                    player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex)))
                        .build()
                }
            }
            PanelTab.SOURCE -> {
                val source = activity.sources.getOrNull(option.groupIndex) ?: return
                activity.selectedSourceIndex = option.groupIndex
                val position = player.currentPosition
                player.setMediaItem(MediaItem.fromUri(source.url), position)
                player.prepare()
            }
            PanelTab.SETTINGS -> {}
        }
    }
}
