/*
 * Renders the downloads list, which mixes series group headers with individual download rows,
 * choosing a row type from the item's status and a layout from useDrawerLayout. ListAdapter diffs
 * each submitted list with diffCallback: headers match by series key, rows by download id, and a
 * row is rebound only when one of the compared fields changes. Selection state lives here:
 * setSelectionMode rebinds everything, and while it is on, card rows toggle their checked look and
 * their membership in selectedItems, which DownloadsActionClickListener reads when deleting. Every
 * bind rewires the row's buttons to the constructor callbacks, and recycling clears the poster
 * image.
 */
package app.downloads

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.data.download.DownloadItem
import app.data.download.DownloadStatus
import app.playlist.ImageHelper
import app.subtitles.SubtitleParser
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telsara.app.R

/**
 * Each row callback receives the bound DownloadItem; group toggling and long-press default to
 * doing nothing, so callers can omit them.
 */
class DownloadsAdapter(
    private val onPauseResume: (DownloadItem) -> Unit,
    private val onCancel: (DownloadItem) -> Unit,
    private val onRetry: (DownloadItem) -> Unit,
    private val onDelete: (DownloadItem) -> Unit,
    private val onGroupToggle: (SeriesHeader) -> Unit = {},
    private val onRowClick: () -> Unit = {},
    private val onRowLongClick: () -> Unit = {},
    /**
     * When true, active and completed rows are inflated from the drawer-style layout.
     */
    val useDrawerLayout: Boolean = false
) : ListAdapter<DownloadRow2, RecyclerView.ViewHolder>(diffCallback) {

    // ── Selection mode state ──────────────────────────────
    private var isInSelectionMode = false
    // Insertion-ordered and free of duplicates; membership depends on DownloadItem equality, and
    // the set is emptied only when selection mode is switched off.
    val selectedItems = LinkedHashSet<DownloadItem>()

    fun setSelectionMode(enabled: Boolean) {
        isInSelectionMode = enabled
        if (!enabled) selectedItems.clear()
        // A full rebind is needed because every visible row has to swap its buttons and click
        // handlers at once.
        notifyDataSetChanged()
    }

    // Only COMPLETED maps to the completed type; every other status shares the active type, so a
    // row whose status becomes COMPLETED gets a fresh holder.
    override fun getItemViewType(position: Int): Int = when (val row = getItem(position)) {
        is SeriesHeader -> VIEW_TYPE_GROUP
        is DownloadRow -> when (row.item.status) {
            DownloadStatus.COMPLETED -> VIEW_TYPE_COMPLETED
            else -> VIEW_TYPE_ACTIVE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when {
            viewType == VIEW_TYPE_GROUP -> GroupHeaderViewHolder(
                this,
                inflater.inflate(R.layout.item_download_group_header, parent, false)
            )
            // With the drawer flag, completed rows reuse the active holder and the drawer layout;
            // this check must come before the plain completed case or it would never be reached.
            viewType == VIEW_TYPE_COMPLETED && useDrawerLayout -> ActiveDownloadViewHolder(
                this,
                inflater.inflate(R.layout.item_download_drawer_active, parent, false)
            )
            viewType == VIEW_TYPE_COMPLETED -> CompletedDownloadViewHolder(
                this,
                inflater.inflate(R.layout.item_download_completed, parent, false)
            )
            useDrawerLayout -> ActiveDownloadViewHolder(
                this,
                inflater.inflate(R.layout.item_download_drawer_active, parent, false)
            )
            else -> ActiveDownloadViewHolder(
                this,
                inflater.inflate(R.layout.item_download_active, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is SeriesHeader -> {
                // The cast holds because getItemViewType gives headers the group type, which
                // onCreateViewHolder pairs with GroupHeaderViewHolder.
                val groupHolder = holder as GroupHeaderViewHolder
                val context = groupHolder.itemView.context
                groupHolder.titleView.text = row.title
                // Bytes to MB at 1048576 per MB: 524288000 bytes gives 500 MB, while 3221225472
                // bytes gives 3072 MB, shown as 3.0 GB; String.format uses the default locale, so
                // the decimal mark may differ.
                val sizeMb = row.totalBytes / 1048576f
                val sizeText = if (sizeMb >= 1024f) {
                    String.format("%.1f GB", sizeMb / 1024f)
                } else {
                    "${sizeMb.toInt()} MB"
                }
                groupHolder.metaView.text = context.getString(R.string.download_group_meta, row.itemCount, sizeText)
                // An expanded header turns its icon 90 degrees; a collapsed one resets it to 0 so
                // a recycled holder does not keep the old angle.
                groupHolder.expandIcon.rotation = if (row.isExpanded) 90f else 0f
                // The listener is set on every bind so a recycled holder toggles the header now
                // shown, not a previous one.
                groupHolder.itemView.setOnClickListener { onGroupToggle(row) }
            }
            is DownloadRow -> {
                // ── BIND & ACTIONS ─────────────────────────────────────────────────────────
                if (holder is ActiveDownloadViewHolder) {
                    val item = row.item
                    holder.titleView.text = item.displayTitle()

                    // Load Poster Image
                    holder.posterView?.let {
                        ImageHelper.load(it, item.imageUrl)
                    }

                    // Both values are shown with a percent sign and set directly as progress on
                    // the bar.
                    val downloadPercent = item.videoProgress
                    val subtitlePercent = item.subtitleProgress
                    // Label and ARGB tint for the status badge; any other status, such as a
                    // completed row in the drawer layout, yields an empty label, which hides the
                    // badge below.
                    val (stateText, stateColor) = when (item.status) {
                        DownloadStatus.QUEUED ->
                            holder.itemView.context.getString(R.string.download_state_queued) to 0xFF757575.toInt()
                        DownloadStatus.DOWNLOADING_VIDEO, DownloadStatus.DOWNLOADING_SUBTITLE ->
                            holder.itemView.context.getString(R.string.download_state_downloading) to 0xFF1565C0.toInt()
                        DownloadStatus.FAILED ->
                            holder.itemView.context.getString(R.string.download_state_failed) to 0xFFC62828.toInt()
                        DownloadStatus.PAUSED ->
                            holder.itemView.context.getString(R.string.download_state_paused) to 0xFFEF6C00.toInt()
                        else -> "" to Color.TRANSPARENT
                    }
                    holder.badgeView?.apply {
                        if (stateText.isNotEmpty()) {
                            visibility = View.VISIBLE
                            text = stateText
                            backgroundTintList = ColorStateList.valueOf(stateColor)
                        } else {
                            visibility = View.GONE
                        }
                    }
                    // The percent view may be absent from the layout
                    val percentView = holder.percentView

                    // In the drawer layout the status line carries the percentage; otherwise it
                    // carries the language or a hint, and the separate percent view, when present,
                    // carries the number.
                    when (item.status) {
                        DownloadStatus.QUEUED -> {
                            holder.statusView.text = "Queued…"
                            // A queued row has no progress yet, so the bar runs in indeterminate
                            // mode.
                            holder.progressBar.isIndeterminate = true
                            percentView?.text = "Waiting…"
                        }
                        DownloadStatus.DOWNLOADING_VIDEO -> {
                            holder.statusView.text = if (useDrawerLayout) {
                                "Downloading video · $downloadPercent%"
                            } else {
                                "Downloading video · ${item.videoLang.orEmpty()}"
                            }
                            holder.progressBar.isIndeterminate = false
                            holder.progressBar.progress = downloadPercent
                            percentView?.text = "$downloadPercent%"
                        }
                        DownloadStatus.DOWNLOADING_SUBTITLE -> {
                            holder.statusView.text = if (useDrawerLayout) {
                                "Downloading subtitle · $subtitlePercent%"
                            } else {
                                "Downloading subtitle · ${item.subtitleLang.orEmpty()}"
                            }
                            holder.progressBar.isIndeterminate = false
                            holder.progressBar.progress = subtitlePercent
                            percentView?.text = "$subtitlePercent%"
                        }
                        DownloadStatus.FAILED -> {
                            holder.statusView.text = if (useDrawerLayout) {
                                "Failed"
                            } else {
                                "Download failed — tap × to remove"
                            }
                            holder.progressBar.isIndeterminate = false
                            // Failure empties the bar instead of keeping the last progress.
                            holder.progressBar.progress = 0
                            percentView?.text = "Failed"
                        }
                        DownloadStatus.PAUSED -> {
                            holder.statusView.text = if (useDrawerLayout) {
                                "Paused · $downloadPercent%"
                            } else {
                                "Paused"
                            }
                            holder.progressBar.isIndeterminate = false
                            // A paused row shows video progress, even if it was paused while
                            // fetching subtitles.
                            holder.progressBar.progress = downloadPercent
                            percentView?.text = "$downloadPercent% (paused)"
                        }
                        else -> { }
                    }

                    // Update Pause/Resume Icon based on state
                    if (item.status == DownloadStatus.PAUSED) {
                        holder.pauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp)
                    } else {
                        holder.pauseButton.setImageResource(R.drawable.ic_pause_white_24dp)
                    }

                    // Only card roots support selection; other roots keep their action buttons
                    // wired regardless of selection mode.
                    val card = holder.itemView as? MaterialCardView
                    if (card != null) {
                        if (isInSelectionMode) {
                            card.isCheckable = true
                            card.isChecked = selectedItems.contains(item)
                            holder.pauseButton.visibility = View.GONE
                            holder.cancelButton.visibility = View.GONE
                            // Toggling updates the card and selectedItems together; no rebind is
                            // triggered, so the card's own checked state is the visible result.
                            holder.itemView.setOnClickListener { card.isChecked = !card.isChecked; if (card.isChecked) selectedItems.add(item) else selectedItems.remove(item) }
                            // Long-press is disabled while selecting.
                            holder.itemView.setOnLongClickListener(null)
                        } else {
                            // Reset & enable action buttons
                            card.isCheckable = false
                            card.isChecked = false
                            holder.pauseButton.visibility = View.VISIBLE
                            holder.cancelButton.visibility = View.VISIBLE
                            holder.pauseButton.setOnClickListener { onPauseResume(item) }
                            holder.cancelButton.setOnClickListener { onCancel(item) }
                            holder.itemView.setOnClickListener(null)
                            holder.itemView.setOnLongClickListener { onRowLongClick(); true }
                        }
                    } else {
                        holder.pauseButton.setOnClickListener { onPauseResume(item) }
                        holder.cancelButton.setOnClickListener { onCancel(item) }
                        holder.itemView.setOnLongClickListener { onRowLongClick(); true }
                    }
                } else if (holder is CompletedDownloadViewHolder) {
                    val item = row.item
                    holder.titleView.text = item.displayTitle()
                    // Integer division: 1572864 bytes shows as 1 MB, any size under 1048576 bytes
                    // as 0 MB, and a zero or negative size leaves the label empty.
                    holder.sizeView.text = if (item.sizeBytes > 0) "${item.sizeBytes / (1024*1024)} MB" else ""
                    val vLang = item.videoLang
                    if (vLang != null) {
                        holder.languageView.visibility = View.VISIBLE
                        holder.languageView.text = vLang
                    } else {
                        holder.languageView.visibility = View.GONE
                    }

                    val badgeContainer = holder.badgeContainer
                    // Old badges are removed first; a recycled holder would otherwise keep the
                    // previous item's badges.
                    badgeContainer?.removeAllViews()
                    // languagesJson is read as a JSON array of strings; null, blank, JSON null or
                    // unparsable text all give an empty list.
                    val langs: List<String> = try {
                        val json = item.languagesJson
                        if (json.isNullOrBlank()) emptyList() else {
                            val type = TypeToken.getParameterized(List::class.java, String::class.java).type
                            Gson().fromJson<List<String>>(json, type) ?: emptyList()
                        }
                    } catch (e: Exception) { emptyList() }

                    // Falls back to subtitleLang parsed by SubtitleParser only when the JSON
                    // yields nothing.
                    val finalLangs = langs.ifEmpty { item.subtitleLang?.let { SubtitleParser.parseLanguages(it) } ?: emptyList() }
                    finalLangs.forEach { lang ->
                        val badge = LayoutInflater.from(holder.itemView.context).inflate(R.layout.item_sub_badge, badgeContainer, false) as TextView
                        // Takes a two-letter uppercase prefix, so "english" becomes "EN Sub" and
                        // "pt-BR" becomes "PT Sub".
                        badge.text = "${lang.take(2).uppercase()} Sub"
                        badgeContainer?.addView(badge)
                    }

                    // Load Poster Image
                    holder.posterView?.let {
                        ImageHelper.load(it, item.imageUrl)
                    }

                    val card = holder.itemView as? MaterialCardView
                    if (card != null) {
                        if (isInSelectionMode) {
                            card.isCheckable = true
                            card.isChecked = selectedItems.contains(item)
                            holder.cancelButton.visibility  = View.GONE
                            holder.pauseButton.visibility   = View.GONE
                            holder.itemView.setOnClickListener { card.isChecked = !card.isChecked; if (card.isChecked) selectedItems.add(item) else selectedItems.remove(item) }
                            holder.itemView.setOnLongClickListener(null)
                        } else {
                            card.isCheckable = false
                            card.isChecked = false
                            holder.cancelButton.visibility  = View.VISIBLE
                            holder.pauseButton.visibility   = View.VISIBLE
                            // On completed rows the cancel button deletes and the pause button
                            // retries.
                            holder.cancelButton.setOnClickListener  { onDelete(item) }
                            holder.pauseButton.setOnClickListener   { onRetry(item) }
                            holder.itemView.setOnClickListener(null)
                            holder.itemView.setOnLongClickListener  { onRowLongClick(); true }
                        }
                    } else {
                        holder.cancelButton.setOnClickListener  { onDelete(item) }
                        holder.pauseButton.setOnClickListener   { onRetry(item) }
                        holder.itemView.setOnLongClickListener  { onRowLongClick(); true }
                    }
                }
            }
        }
    }

    // Runs as a holder leaves the screen, before it is reused for another row.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        when (holder) {
            is ActiveDownloadViewHolder -> {
                holder.posterView?.let { iv ->
                    try { Glide.with(iv).clear(iv) } catch (_: Exception) {}
                    iv.setImageDrawable(null)
                }
            }
            is CompletedDownloadViewHolder -> {
                holder.posterView?.let { iv ->
                    try { Glide.with(iv).clear(iv) } catch (_: Exception) {}
                    iv.setImageDrawable(null)
                }
            }
        }
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<DownloadRow2>() {
            // Identity across list updates: headers by seriesKey, rows by item id; a header never
            // matches a row.
            override fun areItemsTheSame(old: DownloadRow2, new: DownloadRow2): Boolean =
                when {
                    old is SeriesHeader && new is SeriesHeader -> old.seriesKey == new.seriesKey
                    old is DownloadRow && new is DownloadRow -> old.item.id == new.item.id
                    else -> false
                }

            // Headers compare with ==, rows only on the listed fields; a change confined to other
            // fields, such as languagesJson or videoLang, does not rebind the row.
            override fun areContentsTheSame(old: DownloadRow2, new: DownloadRow2): Boolean =
                when {
                    old is SeriesHeader && new is SeriesHeader -> old == new
                    old is DownloadRow && new is DownloadRow ->
                        old.item.status == new.item.status &&
                        old.item.videoProgress == new.item.videoProgress &&
                        old.item.subtitleProgress == new.item.subtitleProgress &&
                        old.item.sizeBytes == new.item.sizeBytes &&
                        old.item.imageUrl == new.item.imageUrl &&
                        old.item.title == new.item.title
                    else -> false
                }
        }
        /**
         * Returned by getItemViewType and matched in onCreateViewHolder.
         */
        private const val VIEW_TYPE_ACTIVE = 0
        private const val VIEW_TYPE_COMPLETED = 1
        private const val VIEW_TYPE_GROUP = 2
    }
}
