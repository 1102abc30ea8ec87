/*
 * Receives each new download list, stores it on the fragment, shows it as rows and switches
 * between the list and an empty state. The visibility of the sort chips and the retry button
 * follows the same list. Every delivery ends by launching a background reload through the view
 * model.
 */
package app.downloads

import android.view.View
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.data.download.DownloadItem
import app.data.download.DownloadStatus
import com.telsara.app.R
import com.telsara.app.ui.downloads.DownloadsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadsListObserver(
    private val caller: DownloadsFragment,
    private val recyclerView: RecyclerView,
    private val view: View
) : (Any?) -> Unit {

    override fun invoke(item: Any?) {
        item as List<DownloadItem>
        caller.downloads = item
        val rows = caller.toRows(item)
        caller.adapter.submitList(rows)
        // For an empty list the recycler and sort chips are hidden and the empty layout is shown;
        // a non-empty list does the reverse.
        val empty = item.isEmpty()
        caller.layoutEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
        // findViewById may return null, and the safe call then skips the change.
        view.findViewById<View>(R.id.chip_group_sort)?.visibility =
            if (empty) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.btn_retry_failed)?.visibility =
            if (item.any { it.status == DownloadStatus.FAILED })
                View.VISIBLE else View.GONE
        // The empty state's icon, texts and call to action are filled only when the list is empty
        // and are not reset otherwise.
        if (empty) {
            caller.emptyIcon.setImageResource(R.drawable.ic_download)
            caller.emptyIcon.alpha = 0.35f
            caller.emptyTitle.text =
                caller.getString(R.string.empty_downloads_title)
            caller.emptySubtitle.text =
                caller.getString(R.string.empty_downloads_subtitle)
            caller.emptyCta.text =
                caller.getString(R.string.empty_cta_browse)
            caller.emptyCta.visibility = View.VISIBLE
        }
        val viewModel = caller.downloadsViewModel()
        // This runs on every emission, so each delivered list starts another load in the
        // background.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            app.downloads.LoadDownloadsJob(viewModel)
        }
    }
}
