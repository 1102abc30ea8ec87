package app.vod

import com.telsara.app.MainActivity
import com.telsara.app.providers.Episode
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.movies.MovieDetailsFragment

class MovieDetailsCallback(
    private val fragment: MovieDetailsFragment,
    private val mode: Int,
) : Function1<Any?, Any?> {

    /**
     * Each mode casts p1 to its own type, so a wrong argument throws ClassCastException. Mode 2
     * and else behave the same.
     */
    override fun invoke(p1: Any?): Any? = when (mode) {
        // Mode 1: key built from the movie URL, season and episode
        1 -> {
            // For example, movieUrl "u" with season 2 and episode 5 gives "u_s2e5".
            val e = p1 as Episode
            "${fragment.movieUrl}_s${e.season}e${e.episode}"
        }
        // Modes 2, 3 and any other: episode actions
        2 -> {
            val e = p1 as Episode
            fragment.onEpisodeSelected(e)
        }
        3 -> {
            val e = p1 as Episode
            fragment.openEpisode(e)
        }
        // Mode 0: open the details of the clicked item
        0 -> {
            val so = p1 as SearchResponse
            val next = MovieDetailsFragment.newInstance(so.url)
            (fragment.activity as? MainActivity)?.showFragment(next, true)
            // Keeps the result Unit rather than null when the activity is not a MainActivity.
            Unit
        }
        else -> {
            val e = p1 as Episode
            fragment.onEpisodeSelected(e)
        }
    }
}
