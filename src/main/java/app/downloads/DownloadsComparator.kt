/*
 * Orders download items by the base comparator first. Only on a tie does it use a key chosen by
 * position: title ascending ignoring case, creation time newest first, or size largest first.
 */
package app.downloads

import androidx.recyclerview.widget.u
import app.data.download.DownloadItem
import java.util.Comparator

class DownloadsComparator(
    private val base: u,
    private val position: Int
) : Comparator<Any?> {

    override fun compare(o1: Any?, o2: Any?): Int {
        return when(position) {
            0 -> {
                // Titles are lowercased with Locale.ROOT so the order does not shift with the
                // device language.
                base.compare(o1, o2)
                    .let { if (it != 0) it else compareValues(
                        (o1 as DownloadItem).title.lowercase(java.util.Locale.ROOT),
                        (o2 as DownloadItem).title.lowercase(java.util.Locale.ROOT),
                    ) }
            }
            1 -> {
                // The arguments are swapped to sort descending: createdAt 100 for o1 and 200 for
                // o2 gives a positive result, which puts the older o1 after o2.
                base.compare(o1, o2)
                    .let { if (it != 0) it else compareValues(
                        (o2 as DownloadItem).createdAt,
                        (o1 as DownloadItem).createdAt
                    ) }
            }
            else -> {
                base.compare(o1, o2)
                    .let { if (it != 0) it else compareValues(
                        (o2 as DownloadItem).totalBytes,
                        (o1 as DownloadItem).totalBytes
                    ) }
            }
        }
    }
}
