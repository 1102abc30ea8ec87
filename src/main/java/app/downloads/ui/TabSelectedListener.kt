package app.downloads.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.ui.downloads.EpisodePickerBottomSheet
import com.google.android.material.tabs.TabLayout

/** Tab listener that either switches between two lists or picks a season in the episode picker. */
class TabSelectedListener(val target: Any, val view: View, val mode: Int) :
    TabLayout.OnTabSelectedListener {
    override fun onTabUnselected(tab: TabLayout.Tab) = Unit
    override fun onTabReselected(tab: TabLayout.Tab) = Unit
    override fun onTabSelected(tab: TabLayout.Tab) {
        // Any mode other than MODE_TABS is treated as the season picker, so target must then be an
        // EpisodePickerBottomSheet.
        when (mode) {
            MODE_TABS -> {
                val rv = target as RecyclerView
                val pager = view as RecyclerView
                // When the tab's position is 0, rv is shown and pager hidden. Any other value does the reverse,
                // so exactly one list is visible.
                val isMovies = tab.position == 0
                rv.visibility = if (isMovies) View.VISIBLE else View.GONE
                pager.visibility = if (isMovies) View.GONE else View.VISIBLE
            }
            else -> {
                val sheet = target as EpisodePickerBottomSheet
                // An index outside seasons keeps the current season instead of throwing. The
                // filter is then reapplied.
                sheet.currentSeason = sheet.seasonList.getOrElse(tab.position) { sheet.currentSeason }
                sheet.filterEpisodes(view as TextView)
            }
        }
    }
    private companion object {
        const val MODE_TABS = 0
    }
}
