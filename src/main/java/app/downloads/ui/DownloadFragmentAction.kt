/*
 * Runs a selection-mode step on the downloads fragment: kind 0 refreshes the selection bar for the
 * given view, and any other kind turns selection mode on once and then refreshes it.
 */
package app.downloads.ui

import android.view.View
import com.telsara.app.ui.downloads.DownloadsFragment

class DownloadFragmentAction(
  val fragment: DownloadsFragment,
  val view: View,
  val kind: Int,
) : () -> Unit {
  override fun invoke(): Unit {
    when (kind) {
      0 -> {
        fragment.updateSelectionBar(view)
      }
      else -> {
        // Enter selection mode if it is not active yet.
        if (!fragment.adapter.selectionMode) {
          fragment.adapter.selectionMode = true
          fragment.updateSelectionBar(view)
        }
      }
    }
  }
}
