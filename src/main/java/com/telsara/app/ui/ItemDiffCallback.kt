package com.telsara.app.ui

import androidx.recyclerview.widget.DiffUtil
import com.telsara.app.providers.Episode
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.DownloadEntry
import com.telsara.app.ui.HeaderRow
import listitems.ItemRow
import com.telsara.app.ui.ListRow

// رد اتصال DiffUtil مشترك؛ تحدد kind نوع العناصر التي تتم مقارنتها.
class ItemDiffCallback(val kind: Int) : DiffUtil.ItemCallback<Any>() {
    override fun areContentsTheSame(o: Any, n: Any) = when (kind) {
        0 -> (o as Episode) == (n as Episode)
        1 -> (o as ListRow) == (n as ListRow)
        2 -> (o as Episode) == (n as Episode)
        // Changes to other DownloadEntry fields don't trigger a rebind.
        3 -> (o as DownloadEntry).run { title == (n as DownloadEntry).title && subtitle == n.subtitle && selected == n.selected }
        else -> (o as SearchResponse).run {
            title == (n as SearchResponse).title && posterUrl == n.posterUrl && year == n.year && rating == n.rating && progress == n.progress && timeText == n.timeText && isDownloaded == n.isDownloaded
        }
    }
    /**
     * Both arguments are cast by kind, so elements of another type throw ClassCastException.
     * Search results match only when url and type are both equal.
     */
    override fun areItemsTheSame(o: Any, n: Any) = when (kind) {
        0 -> (o as Episode).season == (n as Episode).season && o.episode == n.episode
        1 -> {
            val a = o as ListRow
            val b = n as ListRow
            // A header never matches an item row, so a row that changes kind is treated as a
            // removal plus an insertion.
            if (a is HeaderRow && b is HeaderRow) {
                a.seriesId == b.seriesId
            } else if (a is ItemRow && b is ItemRow) {
                a.item.id == b.item.id
            } else false
        }
        2 -> (o as Episode).season == (n as Episode).season && o.episode == n.episode
        3 -> (o as DownloadEntry).optionId == (n as DownloadEntry).optionId
        else -> (o as SearchResponse).url == (n as SearchResponse).url && o.type == n.type
    }
}
