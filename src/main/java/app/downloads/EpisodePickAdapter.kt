/*
 * Shows a pickable list of episodes, each row labelled with its episode and season number and an
 * icon for that episode's download state. The state is found by passing the episode through
 * episodeKey and looking the resulting key up in downloadsMap. Row taps are handed to callbacks,
 * and rows are built with EpisodeViewHolder.
 */
package app.downloads

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.providers.Episode
import com.telsara.app.ui.DiffItemCallback
import app.data.download.DownloadCallbacks
import data.DownloadItem
import app.data.download.DownloadStatus

class EpisodePickAdapter(
    completed: Set<String>,
    private val downloadsMap: Map<String, DownloadItem>,
    private val episodeKey: ((Episode) -> String?)?,
    private val callbacks: DownloadCallbacks?
) : ListAdapter<Episode, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = DiffItemCallback(2)
    }

    /**
     * The row is inflated without attaching to parent, since RecyclerView adds it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode_pick, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as EpisodeViewHolder
        val episode = getItem(position)
        val context = vh.itemView.context
        // Missing episode or season numbers show as 0 rather than leaving the text blank.
        val epNum = episode.episode ?: 0
        val seasonNum = episode.season ?: 0
        vh.badgeText.text = context.getString(R.string.download_ep_badge, epNum)
        vh.titleText.text = context.getString(R.string.download_episode_n, epNum)
        vh.subtitleText.text = context.getString(R.string.download_season_n, seasonNum)

        val icon = vh.stateIcon
        // A null episodeKey function, a null key, or a key absent from downloadsMap all leave
        // state null, which selects the plain download icon below.
        val key = episodeKey?.invoke(episode)
        val state = key?.let { downloadsMap[it] }
        if (state != null) {
            when (state.status) {
                // Queued uses the same update icon as active downloads but in the secondary text
                // colour.
                DownloadStatus.QUEUED -> {
                    icon.setImageResource(R.drawable.ic_update_white_24dp)
                    icon.setColorFilter(context.getColor(R.color.text_secondary))
                }
                // Resuming is drawn exactly like downloading.
                DownloadStatus.DOWNLOADING, DownloadStatus.RESUMING -> {
                    icon.setImageResource(R.drawable.ic_update_white_24dp)
                    icon.setColorFilter(context.getColor(R.color.brand_purple))
                }
                DownloadStatus.COMPLETED -> {
                    icon.setImageResource(R.drawable.ic_check_white_24dp)
                    icon.setColorFilter(context.getColor(R.color.brand_purple))
                }
                DownloadStatus.FAILED -> {
                    icon.setImageResource(R.drawable.ic_error_outline_white_24dp)
                    icon.setColorFilter(context.getColor(R.color.text_secondary))
                }
                DownloadStatus.PAUSED -> {
                    icon.setImageResource(R.drawable.ic_pause_white_24dp)
                    icon.setColorFilter(context.getColor(R.color.text_secondary))
                }
            }
        } else {
            // No matching download: the episode has not been requested yet.
            icon.setImageResource(R.drawable.ic_download)
            icon.setColorFilter(context.getColor(R.color.on_surface_variant))
        }

        // The listener is reset on every bind so a recycled row reports its current episode; with
        // null callbacks taps do nothing.
        vh.itemView.setOnClickListener { callbacks?.onEpisode(episode) }
    }
}
