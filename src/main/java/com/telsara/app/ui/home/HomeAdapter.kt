/*
 * Feeds the vertical home list from HomeRow values, choosing per row between a web banner, a
 * clickable premium banner and a horizontal card row in portrait or landscape form. setRows
 * replaces the rows and dispatches a DiffUtil result computed by RowDiffCallback over the old and
 * new lists. Card rows share one RecycledViewPool so their inner lists reuse card views across
 * rows, and each RowViewHolder caches its last filters and title so rebinding skips chip
 * rebuilding and scroll reset when they are unchanged. A filter chip click replaces that row's
 * items and rebinds only its position.
 */
package com.telsara.app.ui.home

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.RowDiffCallback
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DiffUtil
import app.channels.AppPrefs
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse

class HomeAdapter(
    val listener: (SearchResponse) -> Unit,
    val itemListener: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val rows = ArrayList<HomeRow>()
    // Shared by the item lists of all rows, keyed by the card view types
    val sharedPool = RecyclerView.RecycledViewPool().apply {
        // Caps spare views per card view type at 20 for types 0 and 1 and at 2 for type 2;
        // recycled views beyond a cap are not kept.
        setMaxRecycledViews(0, 20)
        setMaxRecycledViews(1, 20)
        setMaxRecycledViews(2, 2)
    }

    fun setRows(newRows: List<HomeRow>) {
        // The old rows are copied before clearing, since the diff compares them with the new list;
        // updates are dispatched only after rows holds the new list, so counts agree.
        val oldList = rows.toList()
        rows.clear()
        rows.addAll(newRows)

        val diffCallback = RowDiffCallback(oldList, newRows)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Banner titles are checked first, so a banner row marked landscape still gets its banner
     * type; 1 and 3 are banners, 0 and 2 the card rows.
     */
    override fun getItemViewType(position: Int): Int {
        val row = rows[position]
        return when {
            row.title == "__ADSTERA_BANNER__" -> 1
            row.title == "__PREMIUM_BANNER__" -> 3
            row.isLandscape -> VIEW_TYPE_LANDSCAPE
            else -> VIEW_TYPE_PORTRAIT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_banner, parent, false)
                BannerViewHolder(view)
            }
            3 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_premium_banner, parent, false)
                HomeViewHolder(this@HomeAdapter, view)
            }
            VIEW_TYPE_LANDSCAPE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_row, parent, false)
                RowViewHolder(this@HomeAdapter, view, true)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_row, parent, false)
                RowViewHolder(this@HomeAdapter, view, false)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RowViewHolder) {
            val row = rows[position]
            val scrollFilters = holder.filtersScroll
            val chevron = holder.seeMoreChevron
            val filtersLayout = holder.filtersLayout
            val clickable = holder.headerView
            val filters = row.filterLabels
            
            // Stored on the holder because the chip click handlers read it when clicked, not when
            // bound.
            holder.row = row
            holder.titleView.text = row.title
            holder.onRowClick = row.onItemClick
            
            // When there is no onSeeMore the listener is cleared too, so a recycled holder does
            // not run the previous row's handler.
            if (row.onSeeMore != null) {
                clickable.isFocusable = true
                clickable.isClickable = true
                clickable.setOnClickListener {
                    row.onSeeMore?.invoke()
                }
                chevron.visibility = View.VISIBLE
            } else {
                clickable.isFocusable = false
                clickable.isClickable = false
                clickable.setOnClickListener(null)
                chevron.visibility = View.GONE
            }
            
            // Bind filters - cache to avoid re-inflating on re-bind
            if (filters != null && row.onFilter != null) {
                scrollFilters.visibility = View.VISIBLE
                // Compares label lists by content, so a row whose labels equal the last bound
                // labels keeps the existing chips.
                if (filters != holder.lastFilters) {
                    holder.lastFilters = filters
                    filtersLayout.removeAllViews()
                    for ((index, label) in filters.withIndex()) {
                        val tv = TextView(holder.itemView.context).apply {
                            text = label
                            background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.bg_home_filter_chip)
                            setTextColor(ContextCompat.getColorStateList(holder.itemView.context, R.color.color_home_filter_text))
                            textSize = 12f
                            // These padding and margin values are raw pixels.
                            setPadding(32, 16, 32, 16)
                            tag = index
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                marginEnd = 16
                            }
                            isFocusable = true
                            isClickable = true
                            setOnClickListener {
                                // Reads holder.row at click time, so a reused chip calls the
                                // current row's handler; the row then shows that tab's items.
                                val current = holder.row ?: return@setOnClickListener
                                // If onFilter returns null nothing changes; otherwise the row
                                // takes the returned items and index, and rebinding the position
                                // updates chips and cards.
                                current.onFilter?.invoke(index)?.let {
                                    current.items = it
                                    current.selectedFilterIndex = index
                                    notifyItemChanged(holder.bindingAdapterPosition)
                                }
                            }
                        }
                        filtersLayout.addView(tv)
                    }
                }
                // Always update selection state
                for (i in 0 until filtersLayout.childCount) {
                    val tv = filtersLayout.getChildAt(i)
                    tv.isSelected = (i == row.selectedFilterIndex)
                }
            } else {
                scrollFilters.visibility = View.GONE
                // Cleared so chips are rebuilt when filters are next shown in this holder.
                holder.lastFilters = null
            }
            
            // Reset scroll position for new category
            if (holder.lastTitle != row.title) {
                holder.lastTitle = row.title
                holder.itemsView.scrollToPosition(0) // Reset scroll
            }
            @Suppress("UNCHECKED_CAST")
            holder.itemsAdapter.replaceItems(row.items as List<SearchResponse>)
        } else if (holder is BannerViewHolder) {
            val webView = holder.webView
            // The flag belongs to the holder, so once a page is loaded later binds leave the
            // WebView as it is.
            if (!holder.pageLoaded) {
                val htmlCode = AppPrefs.getUsername()
                val url = AppPrefs.getPassword()
                
                // pageLoaded stays false here, so the next bind reads both values again.
                if (htmlCode.isNullOrBlank() && url.isNullOrBlank()) {
                    // Both are blank - hide it completely
                    holder.itemView.visibility = View.GONE
                    return
                }
                
                // One is filled - proceed to load
                holder.itemView.visibility = View.VISIBLE
                holder.pageLoaded = true
                
                // Focus bypass for Android TV:
                // Prevent the WebView from stealing focus from the app's navigation.
                val isTelevision = try {
                    val uiModeManager = holder.itemView.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                } catch (ignored: Exception) {
                    false
                }
                if (isTelevision) {
                    // Strictly disable focus on TV to bypass banners
                    webView.isFocusable = false
                    webView.isFocusableInTouchMode = false
                }
                
                webView.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                }
                
                // When both values are set, the URL wins and the HTML is not used.
                if (!url.isNullOrBlank()) {
                    // Use URL if available
                    webView.loadUrl(url)
                } else if (!htmlCode.isNullOrBlank()) {
                    // Use HTML Code if available
                    val exactHtml = """
                        <!DOCTYPE html>
                        <html>
                        <head>
                            <meta name="viewport" content="width=device-width, initial-scale=1.0">
                            <style>
                                body { margin: 0; padding: 0; overflow: hidden; }
                            </style>
                        </head>
                        <body>
                            $htmlCode
                        </body>
                        </html>
                    """.trimIndent()
                    // This branch runs only when url is blank, so the fixed fallback is always the
                    // base URL here.
                    holder.webView.loadDataWithBaseURL(url.takeUnless { it.isNullOrBlank() } ?: "https://adstera.com", exactHtml, "text/html", "UTF-8", null)
                }
            }
        } else if (holder is HomeViewHolder) {
            // Set on each bind; a click calls itemListener on holder.host.
            holder.itemView.setOnClickListener { 
                holder.host.itemListener()
            }
        }
    }

    companion object {
        /**
         * Row view types; 1 and 3 are used as literals for the banners, so these must stay
         * different from them.
         */
        const val VIEW_TYPE_PORTRAIT = 0
        const val VIEW_TYPE_LANDSCAPE = 2
    }
}
