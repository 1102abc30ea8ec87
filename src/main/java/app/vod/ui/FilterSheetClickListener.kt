/*
 * Backs the reset and apply buttons of the filter sheet. Reset puts every chip group back to its
 * default. Apply reads each group's value into a filter state, gives it to the listener and then
 * closes the sheet.
 */
package app.vod.ui

import android.view.View
import com.telsara.app.ui.movies.VodFilterBottomSheet
import app.vod.VodFilterState as VodFilters

class FilterSheetClickListener(
    val sheet: VodFilterBottomSheet,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (mode == 0) {
            sheet.typeAdapter.selectValue("All")
            // Sort resets to an empty value instead of All. Apply passes sort through unchanged,
            // while any other empty value becomes All.
            sheet.sortAdapter.selectValue("")
            sheet.genreAdapter.selectValue("All")
            sheet.countryAdapter.selectValue("All")
            sheet.yearAdapter.selectValue("All")
            sheet.classifyAdapter.selectValue("All")
        } else {
            val filters = VodFilters(
                sheet.typeAdapter.selectedValue.ifEmpty { "All" },
                sheet.genreAdapter.selectedValue.ifEmpty { "All" },
                sheet.countryAdapter.selectedValue.ifEmpty { "All" },
                sheet.yearAdapter.selectedValue.ifEmpty { "All" },
                sheet.sortAdapter.selectedValue,
                sheet.classifyAdapter.selectedValue.ifEmpty { "All" }
            )
            sheet.listener?.onFiltersApplied(filters)
            sheet.dismiss()
        }
    }
}
