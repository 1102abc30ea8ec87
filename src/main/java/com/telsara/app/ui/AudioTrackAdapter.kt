package com.telsara.app.ui

import android.app.Dialog
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import kotlin.jvm.internal.Ref

/**
 * Rows of the audio dialog in LocalPlayerActivity. Row 0 is the add/edit custom track entry and
 * is styled as a header; the external, original and remove entries sit at the indexes the
 * activity passes (-1 when absent), then the embedded tracks. The row at selectedIndex is marked.
 * A click goes to AudioTrackOptionListener.
 */
internal class AudioTrackAdapter(
    private val activity: LocalPlayerActivity,
    private val options: ArrayList<AudioOption>,
    removeIndex: Int,
    externalIndex: Int,
    originalIndex: Int,
    private val selectedIndex: Int,
    private val dialog: Dialog,
    private val channelId: Int,
    audioGroups: List<Tracks.Group>,
    private val player: ExoPlayer
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val removeIndexRef = Ref.IntRef().apply { element = removeIndex }
    private val externalIndexRef = Ref.IntRef().apply { element = externalIndex }
    private val originalIndexRef = Ref.IntRef().apply { element = originalIndex }
    private val audioGroups = ArrayList(audioGroups)

    override fun getItemCount(): Int = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.item_quality_option, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = options[position]
        val name = holder.itemView.findViewById<TextView>(R.id.tv_quality_name)
        val check = holder.itemView.findViewById<ImageView>(R.id.img_check)
        name.text = option.label
        if (position == 0) {
            name.setTextColor(ContextCompat.getColor(activity, R.color.secondary))
            name.typeface = Typeface.DEFAULT_BOLD
            check.visibility = View.GONE
        } else {
            activity.styleOption(name, check, position == selectedIndex)
        }
        holder.itemView.setOnClickListener(
            AudioTrackOptionListener(
                position, dialog, activity, removeIndexRef, channelId, externalIndexRef,
                originalIndexRef, audioGroups, option, player
            )
        )
    }
}
