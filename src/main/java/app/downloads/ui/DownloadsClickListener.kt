/*
 * Handles the downloads selection bar buttons. The action code chooses one of four steps: toggling
 * selection mode, pausing each selected item, re-queuing each selected item, or selecting every
 * list row. Pausing and re-queuing run on the view model's IO scope. Every path ends by redrawing
 * the bar with the view passed at construction, not the clicked one.
 */
package app.downloads.ui

import android.view.View
import androidx.lifecycle.viewModelScope
import com.telsara.app.ui.downloads.DownloadsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadsClickListener(
    val fragment: DownloadsFragment,
    val view: View,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                fragment.adapter.selectionMode = !fragment.adapter.selectionMode
                fragment.updateSelectionBar(this.view)
            }
            // Each selected item gets its own coroutine, and selection mode is switched off right
            // after launching, before the pauses finish.
            1 -> {
                for (item in fragment.adapter.selectedItems) {
                    val viewModel = fragment.viewModel
                    viewModel.viewModelScope.launch(Dispatchers.IO) {
                        viewModel.pauseDownload(item)
                    }
                }
                fragment.adapter.selectionMode = false
                fragment.updateSelectionBar(this.view)
            }
            2 -> {
                for (item in fragment.adapter.selectedItems) {
                    val viewModel = fragment.viewModel
                    // Items without a videoUrl are not re-queued, yet selection mode still ends
                    // for them.
                    val url = item.videoUrl ?: continue
                    viewModel.viewModelScope.launch(Dispatchers.IO) {
                        viewModel.queueDownload(item, url)
                    }
                }
                fragment.adapter.selectionMode = false
                fragment.updateSelectionBar(this.view)
            }
            else -> {
                // Select all
                val adapter = fragment.adapter
                val items = adapter.currentList.filterIsInstance<DownloadListItem.Item>().map { it.item }
                adapter.selectedItems.addAll(items)
                // Redraws every row so the new selection shows; only DownloadListItem.Item rows
                // are added, and other row types are ignored.
                adapter.notifyDataSetChanged()
                fragment.updateSelectionBar(this.view)
            }
        }
    }
}
