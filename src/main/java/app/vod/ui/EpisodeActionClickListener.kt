/*
 * Handles two buttons on the details screen, chosen by mode: the download action and the episode
 * sort toggle. For shows, download opens an episode picker filled from the fragment's episodes,
 * current selection and sort key, with callbacks back into the fragment. For movies it acts on the
 * current download's status, and when there is no download, or its status is none of those
 * handled, it shows an interstitial instead. The sort toggle flips the fragment's order flag and
 * redraws the list.
 */
package app.vod.ui

import android.view.View
import android.widget.Toast
import com.telsara.app.R
import com.telsara.app.providers.TvType
import com.telsara.app.ui.InterstitialAction
import com.telsara.app.ui.downloads.EpisodePickerBottomSheet
import com.telsara.app.ui.movies.MovieDetailsFragment
import com.telsara.app.util.AnalyticsHelper
import app.data.download.DownloadStatus
import app.data.download.startDownload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EpisodeActionClickListener(
    val fragment: MovieDetailsFragment,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (mode == 0) {
            val current = fragment.currentResponse ?: return
            if (current.type != TvType.Movie) {
                val episodes = fragment.episodes
                // An empty episode list gets a toast rather than an empty picker.
                if (episodes.isEmpty()) {
                    Toast.makeText(fragment.context, "No episodes available to download", Toast.LENGTH_SHORT).show()
                    return
                }
                val sheet = EpisodePickerBottomSheet()
                sheet.episodes = episodes
                val selected = fragment.selectedEpisodes
                sheet.initialSelected = selected
                sheet.initialSortKey = fragment.episodeSortKey
                sheet.onSelectionChanged = EpisodeCallback(fragment, 1)
                sheet.onActionCallback = EpisodeCallback(fragment, 2)
                sheet.show(fragment.childFragmentManager, "episode_picker")
                return
            }

            val currentDownload = fragment.downloadItem
            when (currentDownload?.status) {
                // A download that is queued, running or paused is left alone, so repeated taps do
                // nothing.
                DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.PAUSED -> return
                DownloadStatus.COMPLETED -> {
                    fragment.showStatus(fragment.getString(R.string.download_state_downloaded))
                    return
                }
                DownloadStatus.FAILED -> {
                    val ctx = fragment.requireContext()
                    val item = currentDownload!!
                    // A failed download is restarted off the main thread, and the status shows
                    // queued straight away without waiting for startDownload.
                    CoroutineScope(Dispatchers.IO).launch {
                        startDownload(ctx, item)
                    }
                    fragment.showStatus(fragment.getString(R.string.download_state_queued))
                    return
                }
                else -> {}
            }

            // Any other state: show an interstitial ad
            val act = fragment.requireActivity()
            AnalyticsHelper.showInterstitial(act, InterstitialAction(11, fragment, current))
        } else {
            val newDescending = !fragment.isSortDescending
            fragment.isSortDescending = newDescending
            // The sort icon is mirrored vertically to show the order: scaleY is 1 for descending
            // and -1 for ascending.
            fragment.btnSortEpisodes.scaleY = if (newDescending) 1f else -1f
            fragment.refreshEpisodeList()
        }
    }
}
