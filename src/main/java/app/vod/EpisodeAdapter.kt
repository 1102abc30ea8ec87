/*
 * Binds each episode to a row that shows its number, title, poster thumbnail, watch progress and
 * download state. onBindViewHolder looks up watch history by a (season, episode) pair and a
 * download item by a text key built from the fragment's movieUrl. It then sets the progress bar,
 * status text, download button and progress indicator. Row clicks and download-button clicks both
 * go to EpisodeActionListener, told apart by an action code. The episode list and lookup maps are
 * vars read only at bind time, so changes to them show only once rows are rebound.
 */
package app.vod

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.channels.NetworkHelper
import app.data.download.DownloadedItem
import app.data.download.WatchHistory
import com.telsara.app.R
import com.telsara.app.providers.Episode
import com.telsara.app.ui.movies.MovieDetailsFragment
import java.util.Locale
import kotlin.math.max

/**
 * Holds the episode list and the lookup maps that onBindViewHolder reads; getItemCount follows the
 * size of episodes.
 */
class EpisodeAdapter(
    val fragment: MovieDetailsFragment,
    var episodes: List<Episode>,
    var downloadedIds: Set<*>,
    var downloadItems: Map<String, DownloadedItem>,
    var watchHistory: Map<Pair<Int, Int>, WatchHistory>,
    val onEpisodeClick: MovieDetailsCallback,
    val onDownloadClick: MovieDetailsCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The row is inflated with attachToRoot false because RecyclerView attaches it itself; the
        // holder also gets a reference to this adapter.
        return EpisodeViewHolder(this, LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as EpisodeViewHolder
        val episode = this.episodes[position]
        val progressBar = vh.watchProgress
        val statusText = vh.episodeStatusText
        val progressIndicator = vh.downloadProgress
        val downloadButton = vh.downloadButton

        vh.episodeNumberText.setText(episode.episode.toString())
        vh.episodeTitleText.setText(vh.itemView.getContext().getString(R.string.details_episode_label, episode.episode))
        NetworkHelper.loadThumbnail(vh.thumbnail, fragment.loadResponse?.posterUrl, false, 38)

        // A missing season counts as 1 and a missing episode as 0, so an episode with no season
        // matches history saved under season 1.
        val season = if (episode.season != null) episode.season else 1
        val episodeNum = if (episode.episode != null) episode.episode else 0
        val history = watchHistory.get(Pair(season, episodeNum))

        // Position is multiplied by 100 before the integer division so small ratios don't floor to
        // zero: 1,800 of 2,400 gives 180,000 / 2,400 = 75. A zero duration skips the division and
        // gives 0, and the clamp keeps a position past the end at 100.
        val percent = if ((history != null) && history.duration > 0) {
            ((history.lastWatchedPosition * 100) / history.duration).toInt().coerceIn(0, 100)
        } else {
            0
        }

        // History with a position of 0 counts as not started, and the bar and status text are
        // hidden.
        if ((history != null) && history.lastWatchedPosition > 0) {
            // At 90 percent or more the episode counts as watched, and the bar is drawn full no
            // matter what the exact value is.
            if (percent >= 90) {
                progressBar.setVisibility(View.VISIBLE)
                progressBar.setProgress(100)
                statusText.setVisibility(View.VISIBLE)
                statusText.setText(vh.itemView.getContext().getString(R.string.episode_watched))
                statusText.setTextColor(ContextCompat.getColor(vh.itemView.getContext(), R.color.success))
            } else {
                progressBar.setVisibility(View.VISIBLE)
                progressBar.setProgress(percent)
                statusText.setVisibility(View.VISIBLE)
                // Position is in milliseconds; negative values are clamped to 0 seconds.
                val posSec = max((history.lastWatchedPosition / 1000), 0L)
                val hours = posSec / 3600L
                // Hours appear only when present: 3,725,000 ms is 3,725 s, which gives "1:02:05",
                // while 125 s gives "2:05". Locale.US keeps the digits ASCII in every locale.
                val formattedTime = if (hours > 0L) {
                    val minutes = (posSec % 3600L) / 60L
                    val seconds = posSec % 60L
                    java.lang.String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                } else {
                    val minutes = posSec / 60L
                    val seconds = posSec % 60L
                    java.lang.String.format(Locale.US, "%d:%02d", minutes, seconds)
                }
                statusText.setText(vh.itemView.getContext().getString(R.string.episode_resume_from, formattedTime))
                statusText.setTextColor(ContextCompat.getColor(vh.itemView.getContext(), R.color.brand_purple_soft))
            }
        } else {
            progressBar.setVisibility(View.GONE)
            statusText.setVisibility(View.GONE)
        }

        // The season and episode are used raw here, not defaulted as in the history lookup. A
        // movieUrl "u" with season 2 and episode 5 gives "u_s2e5", and a null part shows up as the
        // text null.
        val downloadKey = fragment.movieUrl + "_s" + episode.season + "e" + episode.episode
        val item = downloadItems.get(downloadKey)
        if (item != null) {
            // This branches on the enum ordinal, so reordering the downloadState constants changes
            // which look each state gets. Ordinals 1 and 2 show determinate progress, 3 a done
            // icon, 4 an error icon, 5 a pause icon and 0 an indeterminate spinner. Any ordinal
            // above 5 throws.
            when (item.downloadState.ordinal) {
                1, 2 -> {
                    downloadButton.setVisibility(View.GONE)
                    progressIndicator.setVisibility(View.VISIBLE)
                    progressIndicator.setIndeterminate(false)
                    progressIndicator.setProgress(item.videoDownloadPercent)
                }
                3 -> {
                    downloadButton.setVisibility(View.VISIBLE)
                    downloadButton.setImageResource(R.drawable.ic_download_done)
                    downloadButton.setAlpha(0.9f)
                    progressIndicator.setVisibility(View.GONE)
                }
                4 -> {
                    downloadButton.setVisibility(View.VISIBLE)
                    downloadButton.setImageResource(R.drawable.ic_error_outline_white_24dp)
                    downloadButton.setAlpha(1.0f)
                    progressIndicator.setVisibility(View.GONE)
                }
                5 -> {
                    downloadButton.setVisibility(View.VISIBLE)
                    downloadButton.setImageResource(R.drawable.ic_pause_white_24dp)
                    downloadButton.setAlpha(0.8f)
                    progressIndicator.setVisibility(View.GONE)
                }
                0 -> {
                    downloadButton.setVisibility(View.GONE)
                    progressIndicator.setVisibility(View.VISIBLE)
                    progressIndicator.setIndeterminate(true)
                }
                else -> throw NoWhenBranchMatchedException()
            }
        } else {
            // Without a download entry the row shows the plain download icon, dimmed to 0.7 alpha.
            downloadButton.setVisibility(View.VISIBLE)
            downloadButton.setImageResource(R.drawable.ic_download)
            downloadButton.setAlpha(0.7f)
            progressIndicator.setVisibility(View.GONE)
        }

        // Code 0 marks a row click and code 1 a download click; new listeners on each bind capture
        // the episode now at this position.
        val itemListener = EpisodeActionListener(this, episode, 0)
        vh.itemView.setOnClickListener(itemListener)

        val downloadListener = EpisodeActionListener(this, episode, 1)
        vh.downloadButton.setOnClickListener(downloadListener)

        // This runs after the download branch so that it overrides any visibility set there when
        // downloads are disabled.
        if (fragment.downloadsDisabled) {
            vh.downloadButton.setVisibility(View.GONE)
            vh.downloadButton.setFocusable(false)
            vh.downloadButton.setClickable(false)
            vh.downloadProgress.setVisibility(View.GONE)
        }
    }

    override fun getItemCount(): Int {
        return this.episodes.size
    }
}
