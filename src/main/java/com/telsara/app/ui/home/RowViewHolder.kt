/*
 * Holds the views of one horizontal card row and its own MoviesAdapter, which is set up once here
 * and refilled by HomeAdapter on each bind. lastFilters and lastTitle remember what was last bound
 * so HomeAdapter can skip rebuilding chips or resetting the scroll, and the filter chips read row
 * when clicked.
 */
package com.telsara.app.ui.home

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.channels.RecyclerScrollListener
import app.data.download.DownloadActionFunction
import app.vod.MoviesAdapter
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse

class RowViewHolder(adapter: HomeAdapter, view: View, isLandscape: Boolean) : RecyclerView.ViewHolder(view) {
    val headerView: View = view.findViewById(R.id.layout_header_clickable)
    val titleView: TextView = view.findViewById(R.id.tv_row_title)
    val seeMoreChevron: View = view.findViewById(R.id.img_see_more_chevron)
    val filtersScroll: HorizontalScrollView = view.findViewById(R.id.scroll_filters)
    val filtersLayout: LinearLayout = view.findViewById(R.id.layout_filters)
    val itemsView: RecyclerView = view.findViewById(R.id.rv_row_items)
    // A horizontal row needs fixed card widths; landscape rows use the landscape card.
    val itemsAdapter = MoviesAdapter(DownloadActionFunction(7, this, adapter), fixedWidth = true, landscapeCards = isLandscape)
    
    var lastFilters: List<String?>? = null
    var lastTitle: String? = null
    
    var row: HomeRow? = null
    var onRowClick: ((SearchResponse) -> Unit)? = null

    init {
        itemsView.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false).apply {
            // Lets the nested row prepare 8 cards ahead when it scrolls into view.
            this.initialPrefetchItemCount = 8
        }
        itemsView.adapter = itemsAdapter
        // Tells the inner list its size does not change with its content.
        itemsView.setHasFixedSize(true)
        itemsView.setItemViewCacheSize(10)
        // Uses HomeAdapter's shared pool so card views recycled in one row can be reused in
        // another.
        itemsView.setRecycledViewPool(adapter.sharedPool)
        itemsView.addOnScrollListener(RecyclerScrollListener())
        // With no animator, replaced items appear without change animations.
        itemsView.setItemAnimator(null)
    }
}
