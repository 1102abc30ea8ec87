package app.downloads.ui

import app.data.download.DownloadedItem

/** A row of the downloads list. */
sealed class DownloadListItem {
    /** A single download row. */
    data class Item(val item: DownloadedItem) : DownloadListItem()
}
