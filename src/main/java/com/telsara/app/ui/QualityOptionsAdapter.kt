/*
 * Lists audio options in a dialog for LocalPlayerActivity and marks which one is current. Each
 * bind reads the selected, checked, external and default indices from the shared refs, and the
 * order of the checks decides which style wins when two indices coincide. A click hands the same
 * refs, the dialog, the track groups and the player to an AudioTrackOptionListener, which acts on
 * the choice.
 */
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
 * The IntRefs are shared with AudioTrackOptionListener, so changes it makes show up on the next
 * bind.
 */
internal class QualityOptionsAdapter(
    private val activity: LocalPlayerActivity,
    private val options: ArrayList<AudioOption>,
    private val selectedIndexRef: Ref.IntRef,
    private val checkedIndexRef: Ref.IntRef,
    private val externalAudioIndexRef: Ref.IntRef,
    private val defaultIndexRef: Ref.IntRef,
    private val dialog: Dialog,
    private val requestedIndex: Int,
    private val optionValues: ArrayList<*>,
    private val player: ExoPlayer
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = activity.getLayoutInflater().inflate(R.layout.item_quality_option, parent, false)
        return QualityViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = options[position]
        val tvName = holder.itemView.findViewById<TextView>(R.id.tv_quality_name)
        val checkMark = holder.itemView.findViewById<ImageView>(R.id.img_check)

        tvName.text = option.label

        // Position 0 takes this branch even if a ref also holds 0, so row 0 never shows a check
        // mark.
        if (position == 0) {
            tvName.setTextColor(ContextCompat.getColor(activity, R.color.secondary))
            tvName.typeface = Typeface.DEFAULT_BOLD
            checkMark.visibility = View.GONE
        } else if (position == selectedIndexRef.element) {
            tvName.setTextColor(ContextCompat.getColor(activity, R.color.error))
            tvName.typeface = Typeface.DEFAULT_BOLD
            checkMark.visibility = View.GONE
        } else if (position == checkedIndexRef.element) {
            // styleOption runs first and the purple colour is set after it, replacing any text
            // colour it applied; the check follows whether external audio is active.
            activity.styleOption(tvName, checkMark, activity.isExternalAudioActive())
            tvName.setTextColor(ContextCompat.getColor(activity, R.color.brand_purple))
        } else if (position == externalAudioIndexRef.element) {
            // The external row is checked only when external audio is not active and the default
            // index points at that same row.
            activity.styleOption(tvName, checkMark, !activity.isExternalAudioActive() && defaultIndexRef.element == externalAudioIndexRef.element)
        } else {
            activity.styleOption(tvName, checkMark, position == defaultIndexRef.element)
        }

        // A new listener is made on every bind, so it carries the current position; optionValues
        // is passed on as a list of Tracks.Group.
        holder.itemView.setOnClickListener(
            AudioTrackOptionListener(
                position, dialog, activity, selectedIndexRef, requestedIndex, checkedIndexRef,
                externalAudioIndexRef, optionValues as ArrayList<Tracks.Group>, option, player
            )
        )
    }
}
