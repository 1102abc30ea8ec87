/*
 * Handles the My List and Play buttons of the details screen, chosen by mode. Each tap sets a busy
 * flag on the fragment and disables its button, so another tap is ignored while the flag stays
 * set; nothing here clears the flag. The My List action and play for non-movie items run fragment
 * handlers on the main thread in the fragment's lifecycle scope.
 */
package app.vod.ui

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.telsara.app.providers.LoadResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.VodPlayerActivity
import com.telsara.app.ui.movies.MovieDetailsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import playback.PlaybackState

class MovieDetailsClickListener(
    val fragment: MovieDetailsFragment,
    val response: LoadResponse,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (mode == 0) {
            if (fragment.isMyListBusy) return
            fragment.isMyListBusy = true
            fragment.btnMyList.isEnabled = false
            fragment.lifecycleScope.launch(Dispatchers.Main) {
                fragment.onMyListClicked(response)
            }
        } else {
            if (fragment.isPlayBusy) return
            fragment.isPlayBusy = true
            fragment.btnPlay.isEnabled = false

            // Movies open the player directly through the fragment's launcher, with the title,
            // movie URL and poster as extras; other types go through onVodItemClicked.
            if (response.type == TvType.Movie) {
                val ctx = response.data ?: ""
                val title = response.title
                // Without a context the player is not started.
                val appCtx = fragment.context ?: return
                val intent = Intent(appCtx, VodPlayerActivity::class.java).apply {
                    putExtra("vod_mode", true)
                    putExtra("vod_title", title)
                    putExtra("is_tv_show", false)
                    putExtra("movie_url", fragment.movieUrl)
                    putExtra("poster_url", fragment.loadResponse?.posterUrl)
                    // The data path goes through PlaybackState.movieUrl rather than an intent
                    // extra. It is set before launch, and null data is stored as an empty string.
                    PlaybackState.movieUrl = ctx
                }
                fragment.playerLauncher.launch(intent)
            } else {
                fragment.lifecycleScope.launch(Dispatchers.Main) {
                    fragment.onVodItemClicked(response)
                }
            }
        }
    }
}
