/*
 * Runs deferred work for the VOD filter sheet, chosen by mode. Mode 0 starts a UiLoadCoroutine on
 * the sheet's lifecycle scope. Any other mode moves focus to the chip of the currently selected
 * type.
 */
package app.vod

import androidx.lifecycle.lifecycleScope
import com.telsara.app.ui.UiLoadCoroutine
import com.telsara.app.ui.movies.VodFilterBottomSheet
import kotlinx.coroutines.launch

class VodFilterFocusRunnable(
    val sheet: VodFilterBottomSheet,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // The runnable may run after the sheet has been removed, so it stops if there is
                // no context or the sheet is no longer added.
                if (sheet.context == null || !sheet.isAdded) return
                sheet.lifecycleScope.launch(block = UiLoadCoroutine(sheet, null, 5))
            }
            else -> {
                // Move focus to the chip of the selected type
                if (!sheet.isAdded) return
                val selectedValue = sheet.adapterType.selectedValue
                val index = sheet.adapterType.items.indexOfFirst { it.apiValue == selectedValue }
                if (index != -1) {
                    // findViewByPosition returns null for a chip that is not laid out yet, and
                    // focus then stays where it is.
                    val selectedView = sheet.rvType.layoutManager?.findViewByPosition(index)
                    selectedView?.requestFocus()
                }
            }
        }
    }
}
