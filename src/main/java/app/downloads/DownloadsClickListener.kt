/*
 * Handles clicks on the downloads screen's selection controls, with position choosing among
 * toggling selection mode, pausing the selected items, resuming them and selecting everything.
 * Work on items runs as IO coroutines in the view model's scope, so it outlives the click. Leaving
 * selection mode and refreshing the selection bar happen right away on the calling thread.
 */
package app.downloads

import android.view.View
import androidx.lifecycle.viewModelScope
import com.telsara.app.ui.downloads.DownloadsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadsClickListener(
    private val caller: DownloadsFragment,
    private val view: View,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(it: View?) {
        val fragment = caller
        when (position) {
            0 -> {
                // Flips selection mode, then redraws the bar so it matches the new mode.
                fragment.adapter.apply { setSelectionMode(!isSelectionMode) }
                    .also { caller.updateSelectionBar(view) }
            }
            1 -> {
                fragment.adapter.apply {
                    // Starts one background pause per selected item. These jobs are only launched,
                    // not awaited, before selection mode is switched off.
                    for (item in selectedItems) {
                        val viewModel = caller.downloadsViewModel()
                        viewModel.viewModelScope.launch(Dispatchers.IO) {
                            app.downloads.PauseDownloadJob(viewModel, item)
                        }
                    }
                }
                    .also {
                        fragment.adapter.setSelectionMode(false)
                        caller.updateSelectionBar(view)
                    }
            }
            2 -> {
                fragment.adapter.apply {
                    for (item in selectedItems) {
                        val viewModel = caller.downloadsViewModel()
                        // Items without a URL are skipped silently because there is nothing to
                        // enqueue.
                        item.url?.let { url ->
                            viewModel.viewModelScope.launch(Dispatchers.IO) {
                                EnqueueDownload(viewModel, item, url)
                            }
                        }
                    }
                }
                    .also {
                        fragment.adapter.setSelectionMode(false)
                        caller.updateSelectionBar(view)
                    }
            }
            else -> {
                // Adds every download row currently shown to the selection and filters out rows of
                // other types. The selection is changed in place without submitting a new list, so
                // the adapter is told the whole data set changed in order to redraw checked
                // states.
                fragment.apply {
                    adapter.apply {
                        selectedItems.addAll(
                            currentList.filterIsInstance<DownloadRow>().map { it.item }
                        )
                    }
                }
                    .also { caller.adapter.notifyDataSetChanged() }
                    .also { caller.updateSelectionBar(view) }
            }
        }
    }

}
