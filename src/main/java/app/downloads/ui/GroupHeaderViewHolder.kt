package app.downloads.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

/** A series group header (item_download_group_header). */
class GroupHeaderViewHolder(val adapter: DownloadListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val txtTitle: TextView = view.findViewById(R.id.tv_group_title)
    val txtMeta: TextView = view.findViewById(R.id.tv_group_meta)
    val imgChevron: ImageView = view.findViewById(R.id.img_group_chevron)
}
