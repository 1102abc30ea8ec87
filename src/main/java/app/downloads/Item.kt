/*
 * Wraps one download as a DownloadState entry, beside SeriesHeader.
 */
package app.downloads

import data.DownloadItem

data class Item(
    val item: DownloadItem
) : DownloadState()
