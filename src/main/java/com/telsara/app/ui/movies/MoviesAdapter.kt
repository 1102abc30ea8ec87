/*
 * Shows SearchResponse items as poster cards, or as channel rows for items of type TvType.Live.
 * View type 1 selects the channel layout and bindChannel, and view type 0 selects the movie card
 * layout and bind. submitList replaces the whole list and restarts the entry animation, while
 * addItems appends items and notifies only the inserted range. lastPosition records the highest
 * position animated so far, so each position animates once per list. Clicking a row passes its
 * bound item to onClick.
 */
package com.telsara.app.ui.movies

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.telsara.app.util.FormFactor

class MoviesAdapter(
    private val onClick: (SearchResponse) -> Unit,
    private val isHorizontal: Boolean = false
) : RecyclerView.Adapter<MoviesAdapter.MovieViewHolder>() {

    private var items = mutableListOf<SearchResponse>()

    /** A copy of the shown items, so passing it back to submitList does not clear what it reads. */
    val currentList: List<SearchResponse>
        get() = items.toList()
    /**
     * Starting at -1 lets position 0 animate on its first bind.
     */
    private var lastPosition = -1

    private fun setAnimation(itemView: View, position: Int) {
        // Only positions past the highest one animated so far start the animation. If lastPosition
        // is 10 and scrolling back rebinds position 3, that row shows no animation.
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(itemView.context, R.anim.item_animation_fall_down)
            itemView.startAnimation(animation)
            lastPosition = position
        }
    }

    /**
     * lastPosition is not reset here, and appended positions are higher than it, so new rows still
     * animate. With 20 items, appending 10 notifies the insertion of positions 20 to 29.
     */
    fun addItems(newItems: List<SearchResponse>) {
        val startPos = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(startPos, newItems.size)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // This must agree with onCreateViewHolder, which inflates item_channel for 1 and
        // item_movie_card for 0.
        return if (items[position].type == TvType.Live) 1 else 0
    }

    fun submitList(newList: List<SearchResponse>) {
        items.clear()
        items.addAll(newList)
        lastPosition = -1 // Reset animation for new list
        // The whole list is replaced with no diff, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val item = items[position]
        if (getItemViewType(position) == 1) {
            holder.bindChannel(item)
        } else {
            holder.bind(item)
        }
        setAnimation(holder.itemView, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val layoutId = if (viewType == 1) R.layout.item_channel else R.layout.item_movie_card
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

        // Rows can take focus only on the TV form factor, so D-pad navigation can land on them. On
        // other devices they cannot take focus.
        val isTv = FormFactor.of(parent.context) == FormFactor.TV
        view.isFocusable = isTv
        view.isFocusableInTouchMode = isTv

        // In horizontal rows, both view types get a fixed width of 140dp converted to pixels. At
        // density 2.0, the width is 280px.
        if (isHorizontal) {
            val layoutParams = view.layoutParams
            if (viewType == 1) {
                layoutParams.width = (140 * parent.context.resources.displayMetrics.density).toInt()
            } else {
                layoutParams.width = (140 * parent.context.resources.displayMetrics.density).toInt()
            }
            view.layoutParams = layoutParams
        }

        return MovieViewHolder(view)
    }

    /**
     * The class is inner so that its click listeners can reach onClick. Each view is nullable
     * because one holder serves both layouts. A view missing from the inflated layout is null, and
     * the safe calls skip it.
     */
    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imgPoster: ImageView? = itemView.findViewById(R.id.img_poster)
        private val tvTitle: TextView? = itemView.findViewById(R.id.tv_title)
        private val tvYear: TextView? = itemView.findViewById(R.id.tv_year)
        private val tvRating: TextView? = itemView.findViewById(R.id.tv_rating)

        // Channel specific
        private val imgChannelIcon: ImageView? = itemView.findViewById(R.id.img_channel_icon)
        private val tvChannelName: TextView? = itemView.findViewById(R.id.tv_channel_name)
        private val tvCategoryName: TextView? = itemView.findViewById(R.id.tv_category_name)
        private val imgCategoryIcon: ImageView? = itemView.findViewById(R.id.img_category_icon)

        fun bind(item: SearchResponse) {
            tvTitle?.text = item.title

            if (item.year != null) {
                tvYear?.text = item.year.toString()
                tvYear?.visibility = View.VISIBLE
            } else {
                tvYear?.visibility = View.GONE
            }

            if (!item.rating.isNullOrEmpty()) {
                tvRating?.text = "★ ${item.rating}"
                tvRating?.visibility = View.VISIBLE
            } else {
                tvRating?.visibility = View.GONE
            }

            if (imgPoster != null) {
                // Backticks and double quotes are removed and the URL is trimmed before loading.
                val cleanPosterUrl = item.posterUrl?.replace("`", "")?.replace("\"", "")?.trim()
                // The image skips Glide's disk cache and is decoded at 342x513. It shows the
                // placeholder while loading and also on error.
                Glide.with(itemView.context)
                    .load(cleanPosterUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .override(342, 513)
                    .placeholder(R.drawable.bg_card_placeholder)
                    .error(R.drawable.bg_card_placeholder)
                    .centerCrop()
                    .into(imgPoster)
            }

            // The listener is set again on every bind, so a recycled view reports its current
            // item.
            itemView.setOnClickListener { onClick(item) }
        }

        fun bindChannel(item: SearchResponse) {
            // The channel name view is used if present, and otherwise the category name view. The
            // icon view is chosen the same way.
            val nameTv = tvChannelName ?: tvCategoryName
            nameTv?.text = item.title

            val iconIv = imgChannelIcon ?: imgCategoryIcon
            if (iconIv != null) {
                // fallback shows the same drawable when posterUrl is null.
                Glide.with(itemView.context)
                    .load(item.posterUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.ic_oztv_foreground)
                    .error(R.drawable.ic_oztv_foreground)
                    .fallback(R.drawable.ic_oztv_foreground)
                    .into(iconIv)
            }

            itemView.setOnClickListener { onClick(item) }
        }
    }
}
