package app.downloads.ui

import android.view.View

/**
 * A long press on a download row (codes 0-3: active/completed, card/plain) asks the screen to
 * enter selection mode (the Downloads screen's DownloadFragmentAction kind 1).
 */
class DownloadLongClickListener(
    private val adapter: DownloadListAdapter,
    @Suppress("UNUSED_PARAMETER") code: Int
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        adapter.onEnterSelection()
        return true
    }
}
