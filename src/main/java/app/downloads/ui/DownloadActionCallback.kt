/*
 * Routes one download-row callback to a fragment action chosen by kind. Kinds 0 to 3 cast the
 * argument to a DownloadedItem and play it offline, ask to delete it, or toggle pause and retry.
 * Any other kind treats the argument as a String key and toggles its selection. View-model work
 * runs in viewModelScope on Dispatchers.IO, so it leaves the main thread and is cancelled with the
 * view model.
 */
package app.downloads.ui

import android.content.Intent
import androidx.lifecycle.viewModelScope
import com.telsara.app.ui.VodPlayerActivity
import com.telsara.app.ui.downloads.DownloadsFragment
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadActionCallback(val fragment: DownloadsFragment, val kind: Int) :
  (Any?) -> Unit {
  override fun invoke(item: Any?): Unit {
    when (kind) {
      0 -> {
        // Kinds 0 to 3 must be given a DownloadedItem; any other argument type throws
        // ClassCastException here.
        val item = item as DownloadedItem
        // Play directly from the local file.
        val intent = Intent(fragment.requireContext(), VodPlayerActivity::class.java).apply {
          putExtra("extra_offline", true)
          putExtra("extra_content_id", item.contentId)
        }
        fragment.startActivity(intent)
      }
      1 -> {
        val item = item as DownloadedItem
        fragment.confirmDelete(item)
      }
      2 -> {
        val item = item as DownloadedItem
        fragment.confirmDelete(item)
      }
      3 -> {
        val item = item as DownloadedItem
        // A paused or failed item is queued again (retry), which needs the stored video URL; one
        // without it is left unchanged. Any other item is paused.
        if (item.downloadState == DownloadStatus.PAUSED || item.downloadState == DownloadStatus.FAILED) {
          val viewModel = fragment.viewModel
          val url = item.videoUrl
          if (url != null) {
            viewModel.viewModelScope.launch(context = Dispatchers.IO) {
              viewModel.queueResumeDownload(item, url)
            }
          }
        } else {
          val viewModel = fragment.viewModel
          viewModel.viewModelScope.launch(context = Dispatchers.IO) {
            viewModel.pauseDownload(item)
          }
        }
      }
      else -> {
        val item = item as String
        // Set.add returns false when the key is already present, so one call both selects a new
        // key and deselects a selected one. The list is then rebuilt from fragment.items so the
        // rows reflect the new set.
        fragment.selectedKeys.let { if (!it.add(item)) it.remove(item) }
        fragment.adapter.submitList(fragment.buildListItems(fragment.items))
      }
    }
  }
}
