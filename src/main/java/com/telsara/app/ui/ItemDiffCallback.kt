/*
 * Lets one DiffUtil item callback serve several list types, with the integer kind choosing which
 * casts and comparisons run. areItemsTheSame matches rows by identity keys, and areContentsTheSame
 * then decides whether a matched row needs rebinding. A kind that doesn't match T fails with a
 * ClassCastException at the first comparison.
 */
package com.telsara.app.ui

import androidx.recyclerview.widget.DiffUtil
import com.telsara.app.providers.Episode
import com.telsara.app.providers.SearchResponse
import app.downloads.ui.DownloadListItem
import app.downloads.ui.SelectableOption
import app.downloads.ui.SeriesHeader

// رد اتصال DiffUtil مشترك؛ تحدد kind نوع العناصر التي تتم مقارنتها.
class ItemDiffCallback<T : Any>(val kind: Int) : DiffUtil.ItemCallback<T>() {
    /**
     * Kinds 0, 1 and 2 use the types' own equals, and any kind outside 0–3 falls to the
     * SearchResponse branch.
     */
    override fun areContentsTheSame(o: T, n: T) = when (kind) {
        0 -> (o as Episode) == (n as Episode)
        1 -> (o as DownloadListItem) == (n as DownloadListItem)
        2 -> (o as Episode) == (n as Episode)
        // Changes to other SelectableOption fields don't trigger a rebind.
        3 -> (o as SelectableOption).run { title == (n as SelectableOption).title && subtitle == n.subtitle && selected == n.selected }
        else -> (o as SearchResponse).run {
            // Only these seven fields count here; url and type are checked by areItemsTheSame
            // instead.
            title == (n as SearchResponse).title && posterUrl == n.posterUrl && year == n.year && rating == n.rating && progress == n.progress && timeText == n.timeText && isDownloaded == n.isDownloaded
        }
    }
    override fun areItemsTheSame(o: T, n: T) = when (kind) {
        0 -> (o as Episode).season == (n as Episode).season && o.episode == n.episode
        1 -> {
            val a = o as DownloadListItem
            val b = n as DownloadListItem
            // Any mixed pairing, such as a header against an item, returns false, so DiffUtil
            // treats a row that changes type as a removal plus an insertion.
            if (a is SeriesHeader && b is SeriesHeader) {
                a.seriesId == b.seriesId
            } else if (a is DownloadListItem.Item && b is DownloadListItem.Item) {
                a.item.contentId == b.item.contentId
            } else false
        }
        2 -> (o as Episode).season == (n as Episode).season && o.episode == n.episode
        3 -> (o as SelectableOption).id == (n as SelectableOption).id
        else -> (o as SearchResponse).url == (n as SearchResponse).url && o.type == n.type
    }
}
