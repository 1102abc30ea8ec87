/*
 * Reacts to a tap on a downloads list entry, with position choosing the reaction: playing the item
 * offline, handing it to the fragment, toggling pause and resume, or toggling a series id.
 * Download state changes run as IO coroutines in the view model's scope. The series toggle
 * rebuilds the rows synchronously from the fragment's cached download list.
 */
package app.downloads

import android.content.Intent
import androidx.lifecycle.viewModelScope
import app.data.download.DownloadItem
import app.data.download.DownloadStatus
import com.telsara.app.ui.VodPlayerActivity
import com.telsara.app.ui.downloads.DownloadsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadsItemAction(
    private val caller: DownloadsFragment,
    private val position: Int
) : (Any?) -> Unit {
    override fun invoke(item: Any?) {
        when (position) {
            0 -> {
                val item0 = item as DownloadItem
                // The player receives an offline flag and only the item's content id.
                val intent = Intent(caller.requireContext(), VodPlayerActivity::class.java).apply {
                    putExtra("extra_offline", true)
                    putExtra("extra_content_id", item0.contentId)
                }
                caller.startActivity(intent)
            }
            // Positions 1 and 2 do the same thing and pass the item to the fragment's handleItem.
            1 -> {
                val item0 = item as DownloadItem
                caller.handleItem(item0)
            }

            2 -> {
                val item0 = item as DownloadItem
                caller.handleItem(item0)
            }
            3 -> {
                val item0 = item as DownloadItem
                // Only a PAUSED item is resumed, and every other status goes to the pause job.
                if (item0.status == DownloadStatus.PAUSED) {
                    val viewModel = caller.downloadsViewModel()
                    // Resuming needs a URL, so a paused item without one is left unchanged.
                    item0.url?.let { url ->
                        viewModel.viewModelScope.launch(Dispatchers.IO) {
                            EnqueueDownload(viewModel, item0, url)
                        }
                    }
                } else {
                    val viewModel = caller.downloadsViewModel()
                    viewModel.viewModelScope.launch(Dispatchers.IO) {
                        PauseDownloadJob(viewModel, item0)
                    }
                }
            }
            else -> {
                val item0 = item as String
                // add returns false when the id is already present, so one tap adds it and the
                // next tap removes it.
                if (!caller.selectedSeriesIds.add(item0)) {
                    caller.selectedSeriesIds.remove(item0)
                }
                // The rows are rebuilt from the whole cached list so the changed set shows up in
                // the display.
                caller.adapter.submitList(caller.toRows(caller.downloads))
            }
        }
    }

}
