package app.downloads.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

/** A completed download (item_download_completed), with its subtitle badges. */
class CompletedDownloadViewHolder(val adapter: DownloadListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val imgPoster: ImageView? = view.findViewById(R.id.img_download_poster)
    val txtTitle: TextView = view.findViewById(R.id.tv_download_title)
    val txtSize: TextView = view.findViewById(R.id.tv_download_size)
    val txtDetail: TextView = view.findViewById(R.id.tv_download_detail)
    val subBadges: ViewGroup? = view.findViewById(R.id.layout_sub_badges)
    val btnPlay: ImageButton = view.findViewById(R.id.btn_download_play)
    val btnDelete: ImageButton = view.findViewById(R.id.btn_download_delete)
}
