/*
 * Shows Episode items as numbered cards and highlights the one at selectedPosition.
 * selectedPosition is fixed at construction, so moving the highlight needs a new adapter. A click
 * reports the row position to onEpisodeClick, and list diffs use a DiffItemCallback created with
 * 0.
 */
package com.telsara.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.telsara.app.R
import com.telsara.app.providers.Episode

class ShortsEpisodeAdapter(
    private val selectedPosition: Int,
    val onEpisodeClick: (Int) -> Unit
) : ListAdapter<Episode, ShortsEpisodeViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortsEpisodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_short_episode, parent, false)
        return ShortsEpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: ShortsEpisodeViewHolder, position: Int) {
        val ivCheck = holder.ivCheck
        val tvTitle = holder.tvTitle
        val card = holder.card
        val episode = getItem(position)
        val context = holder.itemView.context

        // The number is the episode's own episode field when set, otherwise the 1-based position;
        // e.g. row 0 with no number shows 1.
        holder.tvNumber.text = (if (episode.episode != null) episode.episode else position + 1).toString()

        // The selected card uses brand purple with white text and a visible check; every other
        // card gets the surface colours and a hidden check.
        if (position == selectedPosition) {
            card.setCardBackgroundColor(context.getColor(R.color.brand_purple))
            card.strokeColor = context.getColor(R.color.brand_purple)
            holder.tvNumber.setTextColor(context.getColor(android.R.color.white))
            tvTitle.setTextColor(context.getColor(android.R.color.white))
            tvTitle.alpha = 0.85f
            ivCheck.visibility = View.VISIBLE
        } else {
            card.setCardBackgroundColor(context.getColor(R.color.surface_variant))
            card.strokeColor = context.getColor(R.color.surface_variant)
            holder.tvNumber.setTextColor(context.getColor(R.color.text_primary))
            tvTitle.setTextColor(context.getColor(R.color.text_secondary))
            tvTitle.alpha = 1.0f
            ivCheck.visibility = View.GONE
        }

        // The position is captured at bind time and passed as an index, so the caller looks the
        // episode up by position.
        holder.itemView.setOnClickListener { onEpisodeClick(position) }
    }

    companion object {
        private val DIFF_CALLBACK = DiffItemCallback(0)
    }
}
