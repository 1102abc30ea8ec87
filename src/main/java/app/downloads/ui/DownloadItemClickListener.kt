package app.downloads.ui

import android.view.View
import app.data.download.DownloadedItem

/**
 * The row buttons of DownloadListAdapter. Codes 0 and 2 are the pause button, 1, 3, 5 and 7 the
 * remove/delete buttons, 4 and 6 the play button. Even codes below 4 come from card rows, odd ones
 * from plain rows; both act the same.
 */
class DownloadItemClickListener(
    private val adapter: DownloadListAdapter,
    private val item: DownloadedItem,
    private val code: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (code) {
            0, 2 -> adapter.onPauseToggle(item)
            4, 6 -> adapter.onPlayClick(item)
            else -> adapter.onRemoveClick(item)
        }
    }
}
