/*
 * Orders downloads by a supplied comparator first, then applies one tie-break chosen by mode, so
 * the same delegate can be reused with different secondary keys.
 */
package app.downloads.ui

import app.data.download.DownloadedItem
import java.util.Comparator

/**
 * Breaks ties of [delegate]: by title ignoring case (mode 0), by fileSizeBytes
 * descending (mode 1), otherwise by downloadedAtMs descending.
 */
class DownloadComparator(
    val delegate: Comparator<in DownloadedItem>,
    val mode: Int,
) : Comparator<DownloadedItem> {

    /**
     * A null item only fails when delegate returns 0, because every tie-break dereferences both
     * items with !!.
     */
    override fun compare(first: DownloadedItem?, second: DownloadedItem?): Int {
        return when (mode) {
            0 -> {
                val base = delegate.compare(first, second)
                if (base != 0) base
                else compareValues(first!!.title.lowercase(), second!!.title.lowercase())
            }
            // Descending order comes from swapping the arguments: sizes 100 and 200 give
            // compareValues(200, 100) > 0, so the 100-byte item sorts after.
            1 -> {
                val base = delegate.compare(first, second)
                if (base != 0) base
                else compareValues(second!!.fileSizeBytes, first!!.fileSizeBytes)
            }
            else -> {
                val base = delegate.compare(first, second)
                if (base != 0) base
                else compareValues(second!!.downloadedAtMs, first!!.downloadedAtMs)
            }
        }
    }
}
