/*
 * Turns a fixed action code into the response for one button on the downloads screen. Code 0 opens
 * the discover screen through the hosting MainActivity. Codes 1, 2 and 4 start retry-all,
 * resume-paused and retry-failed work on the fragment's view model. Code 3 asks for confirmation
 * before deleting everything, and any other code asks before deleting the rows currently selected
 * in the fragment's adapter.
 */
package app.downloads

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewModelScope
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.ui.FragmentActionListener
import com.telsara.app.ui.downloads.DownloadsFragment
import com.telsara.app.ui.movies.DiscoverHostFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadsActionClickListener(private val fragment: DownloadsFragment, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // The safe cast makes the click do nothing when the fragment is not attached to a
                // MainActivity.
                val main = fragment.activity as? MainActivity
                main?.showFragment(DiscoverHostFragment.newInstance("1"), addToBackStack = true)
            }
            1 -> {
                val viewModel = fragment.viewModel()
                // Launched in viewModelScope on the IO dispatcher, so the work runs off the main
                // thread and is cancelled when the view model is cleared.
                viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.retryAll() }
            }
            2 -> {
                val viewModel = fragment.viewModel()
                viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.resumePaused() }
            }
            3 -> AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                .setTitle(fragment.getString(R.string.download_confirm_delete_all_title))
                .setMessage(fragment.getString(R.string.download_confirm_delete_all_message))
                .setPositiveButton(fragment.getString(R.string.download_action_delete_all), FragmentActionListener(fragment, 3))
                .setNegativeButton(fragment.getString(R.string.action_cancel), null)
                .show()
            4 -> {
                val viewModel = fragment.viewModel()
                viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.retryFailed() }
            }
            else -> {
                // The selection is copied now, so the count in the message and the list given to
                // the confirm button stay fixed while the dialog is open.
                val selectedItems = fragment.adapter.selectedItems.toList()
                // With nothing selected, no dialog appears and the click has no effect.
                if (selectedItems.isNotEmpty()) {
                    AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                        .setTitle(fragment.getString(R.string.download_confirm_delete_selected_title))
                        .setMessage(fragment.getString(R.string.download_confirm_delete_selected_message, selectedItems.size))
                        .setPositiveButton(fragment.getString(R.string.download_action_delete), androidx.media3.ui.q_2(5, fragment, selectedItems))
                        .setNegativeButton(fragment.getString(R.string.action_cancel), null)
                        .show()
                }
            }
        }
    }
}
