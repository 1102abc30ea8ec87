/*
 * Looks up the four views of an episode row once per holder, so each bind in EpisodePickAdapter
 * reuses them.
 */
package app.downloads

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

internal class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val badgeText: TextView = view.findViewById(R.id.tv_ep_badge)
    val titleText: TextView = view.findViewById(R.id.tv_ep_title)
    val subtitleText: TextView = view.findViewById(R.id.tv_ep_sub)
    val stateIcon: ImageView = view.findViewById(R.id.img_ep_state)
}
