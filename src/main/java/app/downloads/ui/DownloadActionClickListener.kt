/*
 * Handles button clicks on the downloads screen, with kind picking the action. The actions are
 * opening the discover screen, bulk view-model operations launched in viewModelScope on
 * Dispatchers.IO, or a confirmation dialog before deleting everything or the current selection.
 * Bulk operations are launched and not awaited, so the UI never waits for them to finish.
 */
package app.downloads.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewModelScope
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.ui.downloads.DownloadsFragment
import com.telsara.app.ui.movies.DiscoverHostFragment
import com.telsara.app.ui.DialogClickListener4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadActionClickListener(val fragment: DownloadsFragment, val kind: Int) :
  View.OnClickListener {
  override fun onClick(view: View) {
    when (kind) {
      0 -> {
        val discover = DiscoverHostFragment.newInstance("1")
        (fragment.activity as? MainActivity)?.showFragment(discover, true)
      }
      1 -> {
        val viewModel = fragment.viewModel
        viewModel.viewModelScope.launch(context = Dispatchers.IO) {
          viewModel.cancelQueued()
        }
      }
      2 -> {
        val viewModel = fragment.viewModel
        viewModel.viewModelScope.launch(context = Dispatchers.IO) {
          viewModel.resumePausedDownloads()
        }
      }
      3 -> {
        AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
          .setTitle(fragment.getString(R.string.download_confirm_delete_all_title))
          .setMessage(fragment.getString(R.string.download_confirm_delete_all_message))
          .setPositiveButton(
            fragment.getString(R.string.download_action_delete_all),
            DialogClickListener4(fragment, 3),
          )
          .setNegativeButton(fragment.getString(R.string.action_cancel), null)
          .show()
      }
      4 -> {
        val viewModel = fragment.viewModel
        viewModel.viewModelScope.launch(context = Dispatchers.IO) {
          viewModel.retryFailedDownloads()
        }
      }
      else -> {
        // The selection is copied before the dialog opens, so the set that gets deleted is fixed
        // even though selectedItems is cleared later. With nothing selected, no dialog is shown.
        val selected = fragment.adapter.selectedItems.toList()
        if (selected.isEmpty()) return
        AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
          .setTitle(fragment.getString(R.string.download_confirm_delete_selected_title))
          .setMessage(
            fragment.getString(R.string.download_confirm_delete_selected_message, selected.size)
          )
          .setPositiveButton(
            fragment.getString(R.string.download_action_delete),
            // As the selection bar's delete: each picked item is deleted, then selection mode
            // ends.
            { _, _ ->
              val viewModel = fragment.viewModel
              // Each item gets its own coroutine, and the selection is reset right away without
              // waiting for them. Setting selectionMode to false also rebinds every row.
              selected.forEach { item ->
                viewModel.viewModelScope.launch(context = Dispatchers.IO) {
                  viewModel.deleteDownload(item)
                }
              }
              fragment.adapter.selectedItems.clear()
              fragment.adapter.selectionMode = false
              fragment.updateSelectionBar(fragment.requireView())
            },
          )
          .setNegativeButton(fragment.getString(R.string.action_cancel), null)
          .show()
      }
    }
  }
}
