/*
 * Shows one row per episode with its episode and season numbers and an icon for its download
 * state. Each episode is mapped to a content id by keyOf, the id is looked up in downloadsMap, and
 * the found item's state ordinal picks the icon and tint. Every bind also attaches a fresh click
 * listener holding that episode.
 */
package app.downloads.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.data.download.DatabaseAction
import app.data.download.DownloadedItem
import com.telsara.app.R
import com.telsara.app.providers.Episode
import com.telsara.app.ui.ClickListener
import com.telsara.app.ui.ItemDiffCallback

/**
 * Episode list adapter. Each row shows the episode number, the season and
 * its download state, and is clickable.
 */
class EpisodePickAdapter(
    /** Ids of completed downloads; not read by the adapter. */
    completed: Set<String>,
    /** Downloads keyed by content id. */
    val downloadsMap: Map<String, DownloadedItem>,
    /** Episode → content id. */
    val keyOf: ((Episode) -> String?)?,
    val stateStore: DatabaseAction,
) : ListAdapter<Episode, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    companion object {
        private val DIFF_CALLBACK = ItemDiffCallback<Episode>(2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode_pick, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as EpisodeViewHolder
        val ep = getItem(position)
        val ctx = vh.itemView.context

        // A missing episode or season number is shown as 0, so the formatted strings always
        // receive an integer.
        vh.badgeView.text = ctx.getString(R.string.download_ep_badge, ep.episode ?: 0)
        vh.titleView.text = ctx.getString(R.string.download_episode_n, ep.episode ?: 0)
        vh.subtitleView.text = ctx.getString(R.string.download_season_n, ep.season ?: 0)

        // A null keyOf, a null key or an id absent from downloadsMap all end in a null state.
        val id = keyOf?.invoke(ep)
        val state = id?.let { downloadsMap[it] }?.downloadState
        // Icon and tint follow the download state's ordinal; no download shows the download icon.
        when (state?.ordinal) {
            null -> {
                vh.stateIcon.setImageResource(R.drawable.ic_download)
                vh.stateIcon.setColorFilter(ctx.getColor(R.color.on_surface_variant))
            }
            0 -> {
                vh.stateIcon.setImageResource(R.drawable.ic_update_white_24dp)
                vh.stateIcon.setColorFilter(ctx.getColor(R.color.text_secondary))
            }
            // Ordinals 1 and 2 use the same update icon as ordinal 0, but with the brand tint
            // instead of the secondary one.
            1, 2 -> {
                vh.stateIcon.setImageResource(R.drawable.ic_update_white_24dp)
                vh.stateIcon.setColorFilter(ctx.getColor(R.color.brand_purple))
            }
            3 -> {
                vh.stateIcon.setImageResource(R.drawable.ic_check_white_24dp)
                vh.stateIcon.setColorFilter(ctx.getColor(R.color.brand_purple))
            }
            4 -> {
                vh.stateIcon.setImageResource(R.drawable.ic_error_outline_white_24dp)
                vh.stateIcon.setColorFilter(ctx.getColor(R.color.text_secondary))
            }
            // Ordinal 5 is the highest one handled; a state with a larger ordinal throws while
            // binding.
            5 -> {
                vh.stateIcon.setImageResource(R.drawable.ic_pause_white_24dp)
                vh.stateIcon.setColorFilter(ctx.getColor(R.color.text_secondary))
            }
            else -> throw NoWhenBranchMatchedException()
        }
        // Set on every bind so that a recycled row carries the episode now at this position, not
        // the one it showed before.
        vh.itemView.setOnClickListener(ClickListener(12, this, ep))
    }
}
