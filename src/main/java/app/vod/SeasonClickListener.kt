package app.vod

import android.view.View
import com.google.android.material.button.MaterialButton
import com.telsara.app.ui.movies.MovieDetailsFragment

/**
 * Click listener of a season button in [MovieDetailsFragment]: switches the
 * selected season, restyles the season buttons and refreshes the episode list.
 */
class SeasonClickListener(
    private val fragment: MovieDetailsFragment,
    private val seasonIndex: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Set first so the styling and filterEpisodes below both see the new season.
        fragment.currentSeason = seasonIndex
        // Update button styles
        val count = fragment.layoutSeasonsRail.childCount
        for (i in 0 until count) {
            val b = fragment.layoutSeasonsRail.getChildAt(i)
            if (b is MaterialButton) {
                // Rail children map to seasonNumbers by index. A child with no entry counts as
                // season 1.
                val seasonNum = fragment.seasonNumbers.getOrNull(i) ?: 1
                fragment.styleButton(b, seasonNum == fragment.currentSeason)
            }
        }
        fragment.filterEpisodes()
    }
}
