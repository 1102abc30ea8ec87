package app.vod.ui

import android.view.View
import com.telsara.app.ui.movies.VodFilterBottomSheet

class FilterSheetClickListener(
    val sheet: VodFilterBottomSheet,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (mode == 0) {
            sheet.adapterType.selectValue("All")
            // Sort resets to an empty value, while every other filter resets to "All".
            sheet.adapterSort.selectValue("")
            sheet.adapterGenre.selectValue("All")
            sheet.adapterCountry.selectValue("All")
            sheet.adapterYear.selectValue("All")
            sheet.adapterClassify.selectValue("All")
        } else {
            // Empty selections become "All", except sort, which stays empty.
            val filters = VodFilters(
                sheet.adapterType.selectedValue.ifEmpty { "All" },
                sheet.adapterGenre.selectedValue.ifEmpty { "All" },
                sheet.adapterCountry.selectedValue.ifEmpty { "All" },
                sheet.adapterYear.selectedValue.ifEmpty { "All" },
                sheet.adapterSort.selectedValue,
                sheet.adapterClassify.selectedValue.ifEmpty { "All" }
            )
            sheet.listener?.onFiltersApplied(filters)
            // The sheet closes even when no listener is set.
            sheet.dismiss()
        }
    }
}
