/*
 * Runs one of several detail-screen tasks chosen by caseId inside a suspend call: reading watch
 * history, setting the Play or Resume label, refreshing the My List button, toggling a favorite,
 * or opening the episode to resume. Case 1 and the default case each build a second loader with
 * case 0 or 4, run it on Dispatchers.IO, and then update views in the caller's context. Cases 0
 * and 4 return the history or null, and every other case returns Unit.
 */
package app.vod

import app.data.download.WatchHistory
import app.db.tasks.addFavorite
import app.db.tasks.getWatchHistory
import app.db.tasks.isFavorite
import app.db.tasks.removeFavorite
import com.telsara.app.R
import com.telsara.app.providers.LoadResponse
import com.telsara.app.ui.movies.MovieDetailsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MovieDetailsLoader(
    private val fragment: MovieDetailsFragment,
    private val response: LoadResponse,
    private val caseId: Int
) {

    suspend fun load(): Any? {
        // Any caseId outside 0 to 4 falls through to the resume-episode branch.
        when (caseId) {
            0 -> {
                return fragment.repository.getWatchHistory(response.url)
            }
            1 -> {
                val history = withContext(Dispatchers.IO) {
                    MovieDetailsLoader(fragment, response, 0).load()
                } as WatchHistory?
                if (history != null && history.lastWatchedPosition > 0L) {
                    fragment.btnPlay.setText(fragment.getString(R.string.resume))
                } else {
                    fragment.btnPlay.setText(fragment.getString(R.string.details_play))
                }
                return Unit
            }
            2 -> {
                fragment.updateMyListButton(fragment.repository.isFavorite(response.url))
                return Unit
            }
            3 -> {
                // The finally block clears isMyListBusy and re-enables the button even if a
                // repository call throws, so the button never stays locked.
                try {
                    val isFav = fragment.repository.isFavorite(response.url)
                    if (isFav) {
                        fragment.repository.removeFavorite(response.url)
                        fragment.updateMyListButton(false)
                    } else {
                        fragment.repository.addFavorite(response.url, response.title, response.posterUrl, response.type, fragment.provider.javaClass.simpleName)
                        fragment.updateMyListButton(true)
                    }
                    return Unit
                } finally {
                    fragment.isMyListBusy = false
                    fragment.btnMyList.setEnabled(true)
                }
            }
            4 -> {
                return fragment.repository.getWatchHistory(response.url)
            }
            else -> {
                val history = withContext(Dispatchers.IO) {
                    MovieDetailsLoader(fragment, response, 4).load()
                } as WatchHistory?
                var target = if (history != null) {
                    // It looks for the exact season and episode that were last watched. With no
                    // history or no match it falls back to the first episode in allEpisodes.
                    fragment.allEpisodes.find {
                        it.season == history.season && it.episode == history.episode
                    }
                } else null
                if (target == null) {
                    target = fragment.allEpisodes.firstOrNull()
                }
                if (target != null) {
                    fragment.openEpisode(target)
                } else {
                    fragment.isPlayBusy = false
                    fragment.btnPlay.setEnabled(true)
                }
                return Unit
            }
        }
    }
}
