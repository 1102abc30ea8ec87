/*
 * RecyclerView adapter that shows one list of untyped items as either channel rows or movie cards,
 * chosen once by mode. Mode 0 expects Channel items and any other value expects SearchResponse
 * items. Item types are not checked, and each position is cast to the type its mode expects.
 * Clicks go through ClickListener objects built from a numeric code, a target and the item.
 */
package com.telsara.app.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.model.Channel
import com.telsara.app.providers.SearchResponse
import app.channels.NetworkHelper
import app.vod.MovieCardHolder

class ContentAdapter(
    val items: List<Any>,
    val listener: (Any) -> Unit,
    val mode: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every holder in an adapter uses the same layout for its mode, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(mode) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
                // Animatorul de stare rămâne doar pe dispozitivele TV.
                val isTv = try {
                    val manager = parent.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                } catch (e: Exception) {
                    false
                }
                if (!isTv) view.stateListAnimator = null
                ChannelViewHolder2(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recommendation, parent, false)
                val isTv = try {
                    val manager = parent.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                } catch (e: Exception) {
                    false
                }
                if (!isTv) view.stateListAnimator = null
                MovieCardHolder(this, view)
            }
        }
    }

    /**
     * The casts throw ClassCastException if the items are not Channel in mode 0, or not
     * SearchResponse in any other mode.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(mode) {
            0 -> {
                holder as ChannelViewHolder2
                val channel = items[position] as Channel
                holder.channelName.text = channel.name
                NetworkHelper.loadIconImage(holder.channelIcon, channel.logo)
                holder.itemView.setOnClickListener(ClickListener(1, this, channel))
            }

            else -> {
                holder as MovieCardHolder
                val item = items[position] as SearchResponse

                holder.title.text = item.title
                // A null or empty quality or rating hides its badge. Because the badge is hidden
                // explicitly, a recycled card does not keep showing the previous item's text.
                if (!item.quality.isNullOrEmpty()) {
                    holder.quality.text = item.quality
                    holder.quality.visibility = View.VISIBLE
                } else {
                    holder.quality.visibility = View.GONE
                }

                if (!item.rating.isNullOrEmpty()) {
                    holder.rating.text = item.rating
                    holder.rating.visibility = View.VISIBLE
                } else {
                    holder.rating.visibility = View.GONE
                }

                NetworkHelper.loadThumbnail(holder.poster, item.posterUrl)

                // Channel rows pass the adapter itself as the target. Card clicks instead use the
                // listener held by the MovieCardHolder, which received this adapter when it was
                // created.
                holder.itemView.setOnClickListener(ClickListener(14, holder.listener, item))
            }
        }
    }

    override fun getItemCount() =
        items.size
}
