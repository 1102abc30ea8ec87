package app.vod.ui

import app.vod.VodFilterState

/**
 * Receives the filters chosen in VodFilterBottomSheet when Apply is pressed. The sheet finds it as
 * its parent fragment or its context.
 */
interface FilterListener {
    fun onFiltersApplied(filters: VodFilterState)
}
