/*
 * Shows download rows in a RecyclerView through a ListAdapter. getItemViewType splits rows into
 * active downloads, completed downloads and series headers, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder fills each holder and wires click listeners that carry the
 * adapter and the row's item. The selectionMode flag and the selectedItems set are shared state:
 * each bind reads them to decide whether a card is checkable and whether its buttons show, and
 * changing selectionMode rebinds every row. Recycled holders drop their poster request so images
 * do not carry over to other rows.
 */
package app.downloads.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telsara.app.R
import com.telsara.app.ui.ClickListener
import com.telsara.app.ui.ItemDiffCallback
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import app.channels.NetworkHelper
import java.util.Locale

/**
 * Adapter for the Downloads RecyclerView: active downloads, completed downloads and
 * series group headers, with a multi-select mode over the download cards.
 */
class DownloadListAdapter(
    val onItemClick:    (DownloadedItem) -> Unit,
    /** Play button of a completed row (the drawer plays offline). */
    val onPlayClick:    (DownloadedItem) -> Unit,
    val onRemoveClick:  (DownloadedItem) -> Unit,
    /** Pause button: pauses a running download, queues a paused or failed one again. */
    val onPauseToggle:  (DownloadedItem) -> Unit,
    val onGroupToggle:  (String) -> Unit = {},
    val onEnterSelection: () -> Unit = {},
    /** Called after a row's selection changes, so the screen can refresh its selection bar. */
    val onSelectionChanged: () -> Unit = {},
    /** When true, uses the compact drawer layouts. */
    val isDrawerMode: Boolean = false,
) : androidx.recyclerview.widget.ListAdapter<DownloadListItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    // The companion val is created once and passed to the ListAdapter constructor, so every
    // submitted list is diffed with this same callback.
    companion object {
        val DIFF_CALLBACK = ItemDiffCallback<DownloadListItem>(1)
    }

    /** True while the list is in multi-select mode. */
    var selectionMode: Boolean = false
        set(value) {
            // Turning selection off also empties selectedItems. notifyDataSetChanged then rebinds
            // every visible row, so cards switch between checkable and normal without per-item
            // diffing. Turning it on keeps any current selection.
            field = value
            if (!value) selectedItems.clear()
            notifyDataSetChanged()
        }

    /** The currently selected items. */
    val selectedItems = mutableSetOf<DownloadedItem>()

    // Types are 2 for a series header, 1 for a completed download and 0 for a download in any
    // other state. A row that changes state therefore moves to a different holder type.
    override fun getItemViewType(position: Int): Int =
        when (val t = getItem(position)) {
            is DownloadListItem.Item -> when (t.item.downloadState) {
                DownloadStatus.COMPLETED -> 1
                else                     -> 0
            }
            is SeriesHeader -> 2
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            // In drawer mode too, completed rows get a CompletedDownloadViewHolder, so binding goes
            // through the completed branch with its play button.
            1    -> CompletedDownloadViewHolder(this, inf.inflate(R.layout.item_download_completed, parent, false))
            2    -> GroupHeaderViewHolder(this, inf.inflate(R.layout.item_download_group_header, parent, false))
            else -> if (isDrawerMode)
                         ActiveDownloadViewHolder(this, inf.inflate(R.layout.item_download_drawer_active, parent, false))
                    else
                         ActiveDownloadViewHolder(this, inf.inflate(R.layout.item_download_active, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is SeriesHeader -> {
                holder as GroupHeaderViewHolder
                val context = holder.itemView.context
                holder.txtTitle.text = row.title
                // Bytes are shown in MB below 1024 MB and in GB with one decimal from there on.
                // For example, 524288000 bytes give 500.0 MB, shown as 500 MB, and 1610612736
                // bytes give 1536 MB, shown as 1.5 GB.
                val mb = row.totalBytes / 1048576f
                // String.format uses the default locale, so the decimal separator follows the
                // device setting.
                val sizeText = if (mb >= 1024f) String.format("%.1f GB", mb / 1024f) else "${mb.toInt()} MB"
                holder.txtMeta.text = context.getString(R.string.download_group_meta, row.episodeCount, sizeText)
                // The chevron stays at 0 degrees while the group is collapsed and turns 90 degrees
                // when it is expanded.
                holder.imgChevron.rotation = if (row.expanded) 90f else 0f
                // The header's click handler gets the row itself, which carries the group title
                // and the expanded flag.
                holder.itemView.setOnClickListener(ClickListener(11, holder.adapter, row))
            }
            is DownloadListItem.Item -> {
                val item = row.item
                if (holder is ActiveDownloadViewHolder) {
                    val adapter = holder.adapter
                    // In drawer mode the status line carries the percent; otherwise it names the
                    // quality label or subtitle language after the phase.
                    val compact = adapter.isDrawerMode
                    val state = item.downloadState
                    val videoProgress = item.videoDownloadPercent
                    val subtitleProgress = item.subtitleDownloadPercent
                    holder.txtTitle.text = item.displayTitle
                    // imgPoster, txtState and txtPercent are nullable, so each is touched only
                    // when non-null.
                    holder.imgPoster?.let { NetworkHelper.loadPosterImage(it, item.posterUrl) }
                    val context = holder.itemView.context
                    // Badge text and colour, chosen by the state's position in the enum.
                    val (badgeText, badgeColor) = when (state.ordinal) {
                        0    -> context.getString(R.string.download_state_queued) to 0xFF757575.toInt()
                        1, 2 -> context.getString(R.string.download_state_downloading) to 0xFF1565C0.toInt()
                        4    -> context.getString(R.string.download_state_failed) to 0xFFC62828.toInt()
                        5    -> context.getString(R.string.download_state_paused) to 0xFFEF6C00.toInt()
                        else -> "" to 0
                    }
                    holder.txtState?.let { badge ->
                        if (badgeText.isNotEmpty()) {
                            badge.visibility = View.VISIBLE
                            badge.text = badgeText
                            badge.backgroundTintList = ColorStateList.valueOf(badgeColor)
                        } else {
                            badge.visibility = View.GONE
                        }
                    }
                    // Ordinal 1 tracks video progress and ordinal 2 tracks subtitle progress, each
                    // with its own percent. Ordinal 5 keeps the video percent, and ordinal 4
                    // resets the bar to 0. An ordinal with no branch leaves the status text, bar
                    // and percent as they were.
                    when (state.ordinal) {
                        0 -> {
                            holder.txtStatus.text = "Queued\u2026"
                            holder.progressBar.isIndeterminate = true
                            holder.txtPercent?.text = "Waiting\u2026"
                        }
                        1 -> {
                            // For example, videoProgress 42 reads "Downloading video · 42%" in the
                            // drawer, and with quality label 720p it reads "Downloading video ·
                            // 720p" elsewhere. A null label leaves just the prefix.
                            holder.txtStatus.text =
                                if (compact) "Downloading video \u00b7 $videoProgress%"
                                else "Downloading video \u00b7 " + (item.qualityLabel ?: "")
                            holder.progressBar.isIndeterminate = false
                            holder.progressBar.progress = videoProgress
                            holder.txtPercent?.text = "$videoProgress%"
                        }
                        2 -> {
                            holder.txtStatus.text =
                                if (compact) "Downloading subtitle \u00b7 $subtitleProgress%"
                                else "Downloading subtitle \u00b7 " + (item.subtitleLang ?: "")
                            holder.progressBar.isIndeterminate = false
                            holder.progressBar.progress = subtitleProgress
                            holder.txtPercent?.text = "$subtitleProgress%"
                        }
                        4 -> {
                            holder.txtStatus.text = if (compact) "Failed" else "Download failed \u2014 tap \u00d7 to remove"
                            holder.progressBar.isIndeterminate = false
                            holder.progressBar.progress = 0
                            holder.txtPercent?.text = "Failed"
                        }
                        5 -> {
                            holder.txtStatus.text = if (compact) "Paused \u00b7 $videoProgress%" else "Paused"
                            holder.progressBar.isIndeterminate = false
                            holder.progressBar.progress = videoProgress
                            holder.txtPercent?.text = "$videoProgress% (paused)"
                        }
                    }
                    // Only a paused row shows the play icon; every other state, failed included,
                    // shows the pause icon.
                    if (state == DownloadStatus.PAUSED) {
                        holder.btnPause.setImageResource(R.drawable.ic_play_arrow_white_24dp)
                    } else {
                        holder.btnPause.setImageResource(R.drawable.ic_pause_white_24dp)
                    }
                    // Card rows support selection. When itemView is not a MaterialCardView, the
                    // row gets other listener kinds and no selection handling.
                    val card = holder.itemView as? MaterialCardView
                    if (card != null) {
                        if (adapter.selectionMode) {
                            card.isCheckable = true
                            card.isChecked = adapter.selectedItems.contains(item)
                            holder.btnPause.visibility = View.GONE
                            holder.btnRemove.visibility = View.GONE
                            // In selection mode, tapping the card toggles its selection, the row's
                            // buttons are hidden and long-press is removed. Each branch returns,
                            // so the completed-row code below is never reached for this holder.
                            holder.itemView.setOnClickListener(SelectionToggleClickListener(adapter, item, card, 0))
                            holder.itemView.setOnLongClickListener(null)
                            return
                        }
                        // Outside selection mode, any checked state left from selection is reset
                        // and the item's click listener is cleared, so only the two buttons act on
                        // a tap.
                        card.isCheckable = false
                        card.isChecked = false
                        holder.btnPause.visibility = View.VISIBLE
                        holder.btnRemove.visibility = View.VISIBLE
                        holder.btnPause.setOnClickListener(DownloadItemClickListener(adapter, item, 0))
                        holder.btnRemove.setOnClickListener(DownloadItemClickListener(adapter, item, 1))
                        holder.itemView.setOnClickListener(null)
                        holder.itemView.setOnLongClickListener(DownloadLongClickListener(adapter, 0))
                        return
                    }
                    // Without a card, the listeners use kinds 2, 3 and 1 instead of 0, 1 and 0,
                    // and visibility and checked state are not touched.
                    holder.btnPause.setOnClickListener(DownloadItemClickListener(adapter, item, 2))
                    holder.btnRemove.setOnClickListener(DownloadItemClickListener(adapter, item, 3))
                    holder.itemView.setOnLongClickListener(DownloadLongClickListener(adapter, 1))
                    return
                }
                if (holder is CompletedDownloadViewHolder) {
                    val adapter = holder.adapter
                    val badges = holder.subBadges
                    holder.txtTitle.text = item.displayTitle
                    val size = item.fileSizeBytes
                    // Size uses whole megabytes by integer division: 5000000 bytes give 4 MB, and
                    // a size of 0 or less leaves the text empty.
                    holder.txtSize.text = if (size > 0L) "${size / 1048576} MB" else ""
                    val label = item.qualityLabel
                    if (label != null) {
                        holder.txtDetail.visibility = View.VISIBLE
                        holder.txtDetail.text = label
                    } else {
                        holder.txtDetail.visibility = View.GONE
                    }
                    // Badge views are removed first because a recycled holder still holds the
                    // previous row's badges.
                    badges?.removeAllViews()
                    val json = item.subtitleLangsJson
                    var languages: List<String> = emptyList()
                    // Stored languages are a JSON array of strings. A parse error is swallowed and
                    // a JSON null yields an empty list, and both lead to the fallback below.
                    if (json != null && !json.isBlank()) {
                        try {
                            val type = TypeToken.getParameterized(List::class.java, String::class.java).type
                            languages = Gson().fromJson<List<String>>(json, type) ?: emptyList()
                        } catch (e: Exception) {
                        }
                    }
                    // Fall back to the single subtitle language when no list was stored.
                    if (languages.isEmpty()) {
                        val subtitle = item.subtitleLang
                        if (subtitle != null) {
                            @Suppress("UNCHECKED_CAST")
                            languages = listOf(subtitle) as List<String>
                        }
                    }
                    for (language in languages) {
                        val badge = LayoutInflater.from(holder.itemView.context)
                            .inflate(R.layout.item_sub_badge, badges, false) as TextView
                        // Each badge shows the first two letters upper-cased with Locale.ROOT. For
                        // example, "english" becomes "EN Sub", and a one-letter value stays one
                        // letter.
                        badge.text = language.take(2).uppercase(Locale.ROOT) + " Sub"
                        badges?.addView(badge)
                    }
                    holder.imgPoster?.let { NetworkHelper.loadPosterImage(it, item.posterUrl) }
                    val card = holder.itemView as? MaterialCardView
                    // Completed cards follow the same selection rules as active cards. They use
                    // selection kind 1 and item listener kinds 4 and 5, or kinds 6 and 7 when
                    // there is no card.
                    if (card != null) {
                        if (adapter.selectionMode) {
                            card.isCheckable = true
                            card.isChecked = adapter.selectedItems.contains(item)
                            holder.btnPlay.visibility = View.GONE
                            holder.btnDelete.visibility = View.GONE
                            holder.itemView.setOnClickListener(SelectionToggleClickListener(adapter, item, card, 1))
                            holder.itemView.setOnLongClickListener(null)
                        } else {
                            card.isCheckable = false
                            card.isChecked = false
                            holder.btnPlay.visibility = View.VISIBLE
                            holder.btnDelete.visibility = View.VISIBLE
                            holder.btnPlay.setOnClickListener(DownloadItemClickListener(adapter, item, 4))
                            holder.btnDelete.setOnClickListener(DownloadItemClickListener(adapter, item, 5))
                            holder.itemView.setOnClickListener(null)
                            holder.itemView.setOnLongClickListener(DownloadLongClickListener(adapter, 2))
                        }
                    } else {
                        holder.btnPlay.setOnClickListener(DownloadItemClickListener(adapter, item, 6))
                        holder.btnDelete.setOnClickListener(DownloadItemClickListener(adapter, item, 7))
                        holder.itemView.setOnLongClickListener(DownloadLongClickListener(adapter, 3))
                    }
                }
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // The poster request is cleared and the drawable removed, so a recycled holder neither
        // shows nor later receives the previous row's image. Any exception from Glide is ignored
        // so recycling goes on. Header holders need no cleanup.
        super.onViewRecycled(holder)
        when (holder) {
            is ActiveDownloadViewHolder    -> holder.imgPoster?.let { iv ->
                try { Glide.with(iv).clear(iv) } catch (e: Exception) {}
                iv.setImageDrawable(null)
            }
            is CompletedDownloadViewHolder -> holder.imgPoster?.let { iv ->
                try { Glide.with(iv).clear(iv) } catch (e: Exception) {}
                iv.setImageDrawable(null)
            }
        }
    }
}
