/*
 * Runs one of two steps on the filter sheet, chosen by mode. Mode 0 fills the filters in a
 * coroutine tied to the sheet's lifecycle. Mode 1 moves focus to the type chip whose value is
 * selected, which only works if that chip is laid out. Both check isAdded first.
 */
package app.vod.ui

import androidx.lifecycle.lifecycleScope
import com.telsara.app.ui.movies.VodFilterBottomSheet
import com.telsara.app.ui.populateFilters
import kotlinx.coroutines.launch

class FilterFocusRunnable(
    val sheet: VodFilterBottomSheet,
    val mode: Int
) : Runnable {

    override fun run() {
        if (mode == 0) {
            if (sheet.context != null && sheet.isAdded) {
                sheet.lifecycleScope.launch { sheet.populateFilters() }
            }
        } else {
            if (!sheet.isAdded) return
            val currentValue = sheet.typeAdapter.selectedValue
            var index = -1
            for ((i, item) in sheet.typeAdapter.items.withIndex()) {
                if (item.second == currentValue) { index = i; break }
            }
            if (index != -1) {
                sheet.rvType.layoutManager?.findViewByPosition(index)?.requestFocus()
            }
        }
    }
}
