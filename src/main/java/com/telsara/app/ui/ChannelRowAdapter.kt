/*
 * Shows a list of channels as rows, each with a name and an icon, and reports focus and clicks
 * through the two callbacks. The adapter keeps the selected channel id itself.
 * setSelectedChannelId changes that id and redraws only the rows that lose or gain selection.
 * onBindViewHolder then marks the matching row as selected and activated. When a row is recycled,
 * any Glide request on its icon is cleared and its image is emptied, so a reused view does not
 * keep the old icon.
 */
package com.telsara.app.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.telsara.app.R
import com.telsara.app.model.Channel
import app.channels.NetworkHelper

class ChannelRowAdapter(
    private val channels: List<Channel>,
    private var selectedId: Int?,
    private val onChannelFocused: (Channel) -> Unit,
    val onChannelClicked: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelRowAdapterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelRowAdapterViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_row, parent, false)
        // Rows are only focusable on TV devices; lookup failures count as non-TV
        val isTV = try {
            (parent.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }
        v.isFocusable = isTV
        v.isFocusableInTouchMode = isTV
        // Focus leaving a row toward the start side goes to rv_category_tabs: rightward in RTL
        // layouts, leftward otherwise.
        val isRtl = parent.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        if (isRtl) v.nextFocusRightId = R.id.rv_category_tabs
        else v.nextFocusLeftId = R.id.rv_category_tabs
        return ChannelRowAdapterViewHolder(v)
    }

    override fun onBindViewHolder(holder: ChannelRowAdapterViewHolder, position: Int) {
        val ch = channels[position]
        val isSelected = selectedId == ch.id
        // Both flags are set on every bind, including to false, because the view may be reused
        // from a row that was selected.
        holder.itemView.isSelected = isSelected
        holder.itemView.isActivated = isSelected
        holder.nameView.text = ch.name

        NetworkHelper.loadIconImage(holder.iconView, ch.logo)

        // Listeners are replaced on each bind so that a recycled view reports the channel it now
        // shows.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) onChannelFocused(ch)
        }

        holder.itemView.setOnClickListener { onChannelClicked(ch) }
    }

    override fun getItemCount() = channels.size

    override fun onViewRecycled(holder: ChannelRowAdapterViewHolder) {
        super.onViewRecycled(holder)
        val iconView = holder.iconView
        try {
            // Exceptions from clearing are ignored, and the image is still reset below.
            Glide.with(iconView).clear(iconView)
        } catch (e: Exception) {
        }
        iconView.setImageDrawable(null)
    }

    fun setSelectedChannelId(id: Int?) {
        if (selectedId == id) return
        // Both positions are found before selectedId is overwritten. For example, going from id 5
        // at position 2 to id 9 at position 7 redraws rows 2 and 7, and an id not in the list
        // gives -1 and is skipped.
        val oldPos = channels.indexOfFirst { it.id == selectedId }
        val newPos = channels.indexOfFirst { it.id == id }
        selectedId = id
        if (oldPos != -1) notifyItemChanged(oldPos)
        if (newPos != -1) notifyItemChanged(newPos)
    }
}
