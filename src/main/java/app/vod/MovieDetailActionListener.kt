/*
 * Handles two kinds of taps on the movie details screen, chosen by mode: 0 starts or reports a
 * download, and any other value flips the episode sort order. For a movie, the status of the
 * current download item decides the outcome. The tap is ignored, a snackbar is shown, a failed
 * download is re-enqueued on an IO coroutine, or a new download starts behind an interstitial. For
 * other content types it opens an episode picker sheet seeded with the fragment's downloaded ids
 * and items. Nothing happens in download mode until the fragment holds a loadResponse.
 */
package app.vod

import android.view.View
import android.widget.Toast
import com.telsara.app.providers.TvType
import com.telsara.app.ui.DownloadRow
import com.telsara.app.ui.downloads.EpisodePickerBottomSheet
import com.telsara.app.ui.movies.MovieDetailsFragment
import com.telsara.app.util.AnalyticsHelper
import app.data.download.DownloadStatus
import app.download.DownloadEnqueueJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MovieDetailActionListener(
    val fragment: MovieDetailsFragment,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                val contentDetail = fragment.loadResponse ?: return
                if (contentDetail.type == TvType.Movie) {
                    val item = fragment.downloadItem
                    // Queued and running downloads (video or subtitle phase) ignore the tap. A null item falls
                    // to else and starts a download through the interstitial.
                    when (item?.downloadState) {
                        DownloadStatus.QUEUED -> Unit
                        DownloadStatus.DOWNLOADING_VIDEO -> Unit
                        DownloadStatus.DOWNLOADING_SUBTITLE -> Unit
                        DownloadStatus.COMPLETED -> fragment.showSnackbar(fragment.getString(com.telsara.app.R.string.download_state_downloaded))
                        DownloadStatus.FAILED -> {
                            // Re-enqueue the download in the background
                            val context = fragment.requireContext()
                            // item is non-null here because its state matched FAILED. The job runs
                            // on a new scope that is not tied to the fragment's lifecycle, so
                            // leaving the screen does not cancel it.
                            CoroutineScope(Dispatchers.IO).launch(block = DownloadEnqueueJob(context, item!!, null))
                            fragment.showSnackbar(fragment.getString(com.telsara.app.R.string.download_state_queued))
                        }
                        else -> AnalyticsHelper.showInterstitial(fragment.requireActivity(), { DownloadRow(10, fragment, contentDetail).invoke() })
                    }
                } else {
                    val episodes = contentDetail.episodes
                    if (episodes.isEmpty()) {
                        Toast.makeText(fragment.context, "No episodes available to download", Toast.LENGTH_SHORT).show()
                        return
                    }

                    EpisodePickerBottomSheet().apply {
                        this.episodes = episodes
                        // Downloaded ids are turned into strings to form the picker's selection
                        // set.
                        selectedIds = fragment.downloadedIds.map { it.toString() }.toSet()
                        @Suppress("UNCHECKED_CAST")
                        this.episodeMap = fragment.downloadItemsMap as Map<String, app.data.download.DownloadedItem>
                        // Both listeners wrap the same fragment and differ only by mode.
                        pickListener = DownloadListRow(fragment, 1)
                        selectionListener = DownloadListRow(fragment, 2)
                    }.show(fragment.childFragmentManager, "episode_picker")
                }
            }
            else -> {
                // The flag flips first so that the icon flip and filterEpisodes both read the new
                // value; a scaleY of -1 mirrors the sort button vertically.
                fragment.sortAscending = !fragment.sortAscending
                fragment.btnSortEpisodes.scaleY = if (fragment.sortAscending) 1f else -1f
                fragment.filterEpisodes()
            }
        }
    }
}
