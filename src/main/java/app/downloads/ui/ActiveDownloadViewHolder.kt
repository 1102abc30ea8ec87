package app.downloads.ui

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

/**
 * A download that is not completed (item_download_active, or item_download_drawer_active in
 * drawer mode). The drawer layout has no state badge and no percent text, so those are null.
 */
class ActiveDownloadViewHolder(val adapter: DownloadListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val imgPoster: ImageView? = view.findViewById(R.id.img_download_poster)
    val txtTitle: TextView = view.findViewById(R.id.tv_download_title)
    val txtState: TextView? = view.findViewById(R.id.tv_download_state)
    val txtStatus: TextView = view.findViewById(R.id.tv_download_status)
    val progressBar: ProgressBar = view.findViewById(R.id.progress_download)
    val txtPercent: TextView? = view.findViewById(R.id.tv_download_percent)
    val btnPause: ImageButton = view.findViewById(R.id.btn_download_pause)
    val btnRemove: ImageButton = view.findViewById(R.id.btn_download_remove)
}
