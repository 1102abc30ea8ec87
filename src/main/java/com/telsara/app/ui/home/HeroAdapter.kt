/*
 * Shows the hero as a single row whenever there are items, and keeps that row's holder in
 * boundHolder so item and selection changes can be pushed into its inner pager instead of
 * rebinding the row. The holder reads items, handler, autoScrollTask and autoScrollDelayMs from
 * this adapter, so one field tracks the pending auto-scroll task, and attach, detach and lifecycle
 * pause all cancel it through that field. setItems chooses between insert, remove, pager rebuild
 * and in-place refresh by comparing sizes and URLs.
 */
package com.telsara.app.ui.home

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse
import tasks.HeroAutoScrollTask

class HeroAdapter(
    val onItemSelected: (SearchResponse) -> Unit
) : RecyclerView.Adapter<HeroViewHolder2>() {
    /**
     * Only setItems assigns this, so each change is followed by the matching notification or
     * holder refresh.
     */
    var items: List<SearchResponse> = emptyList()
        private set
    @JvmField var onHeroClick: ((SearchResponse) -> Unit)? = null
    @JvmField var onHeroLongClick: ((SearchResponse) -> Unit)? = null
    
    // Hero auto-scroll settings
    val handler = Handler(Looper.getMainLooper())
    var autoScrollTask: HeroAutoScrollTask? = null
    val autoScrollDelayMs = 8000L
    var boundHolder: HeroViewHolder2? = null // Track the currently active ViewHolder
    /**
     * Each assignment rebinds the bound holder's created pages through refreshItems; with no bound
     * holder nothing is refreshed.
     */
    var selectedKeys: Set<String> = emptySet()
        set(value) {
            field = value
            boundHolder?.refreshItems()
        }

    /**
     * All items live inside one pager row, so any non-empty list counts as 1, e.g. 7 items give 1.
     */
    override fun getItemCount(): Int = if (items.isEmpty()) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeroViewHolder2 {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_home_hero_pager, parent, false)
        return HeroViewHolder2(this, view)
    }

    override fun onBindViewHolder(holder: HeroViewHolder2, position: Int) {
        // Recorded so setItems and selectedKeys can reach this holder's pager directly.
        boundHolder = holder
        holder.bindPager()
    }

    override fun onViewAttachedToWindow(holder: HeroViewHolder2) {
        super.onViewAttachedToWindow(holder)
        boundHolder = holder
        holder.scheduleAutoScroll()
    }

    override fun onViewDetachedFromWindow(holder: HeroViewHolder2) {
        super.onViewDetachedFromWindow(holder)
        // Clearing the field as well lets the next scheduleAutoScroll start without a stale task.
        holder.adapter.autoScrollTask?.let { holder.adapter.handler.removeCallbacks(it) }
        holder.adapter.autoScrollTask = null
        // Another holder may have been bound since, so only the tracked one is cleared.
        if (boundHolder == holder) {
            boundHolder = null
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Drops every pending message on the shared handler, including any auto-scroll task.
        handler.removeCallbacksAndMessages(null)
        boundHolder = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    fun setItems(newItems: List<SearchResponse>) {
        val oldWasEmpty = items.isEmpty()
        // Zip pairs items by index, so [a, b] to [a, b] is unchanged and [a, b] to [a, c] is not;
        // two empty lists also count as unchanged.
        val sizeAndUrlsUnchanged =
            newItems.size == items.size &&
            items.zip(newItems).all { it.first.url == it.second.url }

        // Assigned before notifying so getItemCount and bindPager already see the new list.
        items = newItems

        if (!sizeAndUrlsUnchanged) {
            // Size or URLs changed: insert, remove or rebuild the hero
            val newIsEmpty = newItems.isEmpty()
            // The count moves between 0 and 1 here, so the row has to be inserted or removed
            // rather than changed.
            if (oldWasEmpty && !newIsEmpty) {
                notifyItemInserted(0)
            } else if (!oldWasEmpty && newIsEmpty) {
                notifyItemRemoved(0)
            } else {
                val holder = boundHolder
                if (holder != null) {
                    // If the pager adapter already exists, bindPager() refreshes it instead of replacing it
                    holder.bindPager()
                } else {
                    // With no bound holder, RecyclerView rebinds position 0, which calls
                    // bindPager.
                    notifyItemChanged(0)
                }
            }
        } else {
            // Same URLs: refresh the bound pages in place
            val holder = boundHolder
            // When both lists are empty this branch is taken and, with no holder, nothing happens.
            if (holder != null) {
                holder.refreshItems()
            }
        }
    }
}
