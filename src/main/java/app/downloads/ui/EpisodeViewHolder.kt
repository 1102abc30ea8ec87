/*
 * Holds the four views of an episode-pick row, looked up once when the holder is created so that
 * each bind can set the badge, title, subtitle and state icon directly.
 */
package app.downloads.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val badgeView: TextView = view.findViewById(R.id.tv_ep_badge)
    val titleView: TextView = view.findViewById(R.id.tv_ep_title)
    val subtitleView: TextView = view.findViewById(R.id.tv_ep_sub)
    val stateIcon: ImageView = view.findViewById(R.id.img_ep_state)
}
