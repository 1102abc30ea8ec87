/*
 * Handles the My List and Play buttons on the movie details screen, chosen by mode. Each path sets
 * a busy flag on the fragment and disables its button before the work starts, so repeat taps are
 * ignored while the flag stays set. A movie opens the player activity directly, while other
 * content types hand off to a MovieLoadTask on the main dispatcher.
 */
package app.vod

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.telsara.app.providers.LoadResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.VodPlayerActivity
import com.telsara.app.ui.movies.MovieDetailsFragment
import app.channels.PlaylistCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MovieDetailClickListener(
    val fragment: MovieDetailsFragment,
    val response: LoadResponse,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // The isMyListUpdating guard stops a second My List task from starting while one
                // is already in progress.
                if (!fragment.isMyListUpdating) {
                    fragment.isMyListUpdating = true
                    fragment.btnMyList.isEnabled = false
                    fragment.lifecycleScope.launch(Dispatchers.Main, block = MovieLoadTask(fragment, response, null, 3))
                }
            }
            else -> {
                if (fragment.isPlayStarting) return
                fragment.isPlayStarting = true
                fragment.btnPlay.isEnabled = false

                if (response.type == TvType.Movie) {
                    // A missing stream url becomes an empty string before it is stored as the
                    // playlist url.
                    val streamUrl = response.data ?: ""
                    val title = response.title
                    val ctx = fragment.context ?: return
                    val intent = Intent(ctx, VodPlayerActivity::class.java).apply {
                        putExtra("vod_mode", true)
                        putExtra("vod_title", title)
                        putExtra("is_tv_show", false)
                        putExtra("movie_url", fragment.movieUrl)
                        putExtra("poster_url", fragment.loadResponse?.posterUrl)
                    }

                    val dynamicPlaylist = PlaylistCache.channels
                    val url = streamUrl
                    // The stream url is placed in PlaylistCache rather than in the intent extras,
                    // and it is set before the launch.
                    PlaylistCache.playlistUrl = url
                    fragment.playerLauncher.launch(intent)
                } else {
                    fragment.lifecycleScope.launch(Dispatchers.Main, block = MovieLoadTask(fragment, response, null, 5))
                }
            }
        }
    }
}
