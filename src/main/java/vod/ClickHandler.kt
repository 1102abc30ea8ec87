package vod

import android.view.View
import com.telsara.app.ui.movies.MoviesFragment
import com.telsara.app.ui.movies.VodFilterBottomSheet

/**
 * The buttons of MoviesFragment; kind picks the button.
 *
 * Kind 0, the filter button: opens VodFilterBottomSheet on the current filters as a child of the
 * fragment, so the sheet finds the fragment as its FilterListener and Apply reaches
 * onFiltersApplied. Kind 1, the retry button of the error state: loads the selected tab again.
 */
class ClickHandler(private val fragment: MoviesFragment, private val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val sheet = VodFilterBottomSheet.newInstance(fragment.loadState)
                sheet.show(fragment.childFragmentManager, "vod_filter")
            }
            else -> {
                // No tab is held before the first selection (selectedTab -1), so nothing reloads.
                val tab = fragment.tabs.getOrNull(fragment.selectedTab) ?: return
                fragment.loadMovies(tab.type, tab.channelId)
            }
        }
    }
}
