package app.downloads.ui

import android.view.View
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem

/**
 * The row buttons of DownloadListAdapter. Codes 0 and 2 are the pause button (a failed item is
 * retried instead), 1, 3, 5 and 7 the remove/delete buttons, 4 and 6 the play button. Even codes
 * below 4 come from card rows, odd ones from plain rows; both act the same.
 */
class DownloadItemClickListener(
    private val adapter: DownloadListAdapter,
    private val item: DownloadedItem,
    private val code: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (code) {
            0, 2 -> if (item.downloadState == DownloadStatus.FAILED) adapter.onRetryClick(item) else adapter.onPauseClick(item)
            4, 6 -> adapter.onItemClick(item)
            else -> adapter.onRemoveClick(item)
        }
    }
}
