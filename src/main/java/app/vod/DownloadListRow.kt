package app.vod

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.telsara.app.providers.Episode
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile
import com.telsara.app.ui.LinkCollector
import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet
import com.telsara.app.ui.movies.MovieDetailsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The episode picker's callbacks, as details' Download button (MovieDetailActionListener 0) hands
 * them over for a series: kind 1 gives an episode's download content id (the key EpisodeAdapter
 * looks downloads up by), kind 2 collects the picked episode's links and opens the download
 * options for it, as fetchMovieLinks does for a movie.
 */
class DownloadListRow<R>(val fragment: MovieDetailsFragment, val kind: Int) : (Episode) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(episode: Episode): R {
        if (kind == 1) {
            return (fragment.movieUrl + "_s" + episode.season + "e" + episode.episode) as R
        }
        val response = fragment.loadResponse ?: return Unit as R
        fragment.showLoading("Preparing episode download\u2026")
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            val sources = ArrayList<ExtractorLink>()
            val subtitles = ArrayList<SubtitleFile>()
            try {
                fragment.provider.loadLinks(episode.data, false,
                    LinkCollector(HashSet<String>(), subtitles as ArrayList<Any>, 2),
                    LinkCollector(HashSet<String>(), sources as ArrayList<Any>, 3))
            } catch (e: Exception) {
                Log.e("MovieDetails", "Failed to load episode links", e)
            }
            withContext(Dispatchers.Main) {
                fragment.dismissLoadingDialog()
                if (sources.isEmpty() || !fragment.isAdded) return@withContext
                DownloadOptionsBottomSheet.newInstance(fragment.movieUrl + "_s" + episode.season + "e" + episode.episode,
                    response.title, response.posterUrl, response.plot, response.type, sources, subtitles,
                    episode.season ?: 0, episode.episode ?: 0)
                    .show(fragment.parentFragmentManager, "download_options")
            }
        }
        return Unit as R
    }
}
