/*
 * Caches the child views of one episode row, each found once by id at construction. An adapter
 * binding episodes can then update text, thumbnail, both progress bars and the download button
 * directly.
 */
package app.vod

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The owning EpisodeAdapter is kept as a public property, so code holding this row can reach the
 * adapter it belongs to.
 */
class EpisodeViewHolder(
    val adapter: EpisodeAdapter,
    view: View
) : RecyclerView.ViewHolder(view) {
    val episodeNumberText: TextView = view.findViewById(com.telsara.app.R.id.tv_episode_number)
    val episodeTitleText: TextView = view.findViewById(com.telsara.app.R.id.tv_episode_title)
    val episodeStatusText: TextView = view.findViewById(com.telsara.app.R.id.tv_episode_status)
    val thumbnail: ImageView = view.findViewById(com.telsara.app.R.id.img_episode_thumbnail)
    val watchProgress: ProgressBar = view.findViewById(com.telsara.app.R.id.progress_episode_watch)
    val downloadButton: ImageButton = view.findViewById(com.telsara.app.R.id.btn_episode_download)
    val downloadProgress: ProgressBar = view.findViewById(com.telsara.app.R.id.progress_episode_download)
}
