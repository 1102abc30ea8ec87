package app.downloads.ui

import android.view.View

/**
 * A long press on a download row (codes 0-3: active/completed, card/plain) turns on the adapter's
 * selection mode.
 */
class DownloadLongClickListener(
    private val adapter: DownloadListAdapter,
    @Suppress("UNUSED_PARAMETER") code: Int
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        adapter.selectionMode = true
        adapter.onEnterSelection()
        return true
    }
}
