/*
 * Caches the views of one episode row, found once when the holder is created: number, title,
 * status, thumbnail, watch progress, and a download button with its own progress bar. The owning
 * EpisodeAdapter is kept so code working from the holder can reach it.
 */
package app.vod.ui

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.vod.EpisodeAdapter
import com.telsara.app.R

class EpisodeViewHolder(val owner: EpisodeAdapter, itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    val episodeNumber: TextView = itemView.findViewById(R.id.tv_episode_number)
    val episodeTitle: TextView = itemView.findViewById(R.id.tv_episode_title)
    val episodeStatus: TextView = itemView.findViewById(R.id.tv_episode_status)
    val thumbnail: ImageView = itemView.findViewById(R.id.img_episode_thumbnail)
    val watchProgress: ProgressBar = itemView.findViewById(R.id.progress_episode_watch)
    val downloadButton: ImageButton = itemView.findViewById(R.id.btn_episode_download)
    val downloadProgress: ProgressBar = itemView.findViewById(R.id.progress_episode_download)
}
