/*
 * Handles the filter sheet's reset and apply buttons, chosen by mode. Reset moves each chip
 * adapter to its default, which rebinds the old and new chips. Apply gathers the adapters'
 * selections into a VodFilterState, passes it to the sheet's listener and closes the sheet.
 */
package app.vod

import android.view.View
import com.telsara.app.ui.movies.VodFilterBottomSheet

class VodFilterSheetClickListener(
    val sheet: VodFilterBottomSheet,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // Reset every filter to its default
                sheet.adapterType.updateSelection("All")
                // Sort resets to an empty value, while every other filter resets to "All".
                sheet.adapterSort.updateSelection("")
                sheet.adapterGenre.updateSelection("All")
                sheet.adapterCountry.updateSelection("All")
                sheet.adapterYear.updateSelection("All")
                sheet.adapterClassify.updateSelection("All")
            }
            else -> {
                val state = VodFilterState(
                    sheet.adapterType.selectedValue.ifEmpty { "All" },
                    sheet.adapterGenre.selectedValue.ifEmpty { "All" },
                    sheet.adapterCountry.selectedValue.ifEmpty { "All" },
                    sheet.adapterYear.selectedValue.ifEmpty { "All" },
                    sheet.adapterSort.selectedValue,
                    sheet.adapterClassify.selectedValue.ifEmpty { "All" }
                )
                // If no listener is set, the sheet still closes and the selections are dropped.
                sheet.listener?.onFiltersChanged(state)
                sheet.dismiss()
            }
        }
    }
}
