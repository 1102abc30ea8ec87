/*
 * Shows a scrollable list of search results as three kinds of cards: a banner slot, live-channel
 * tiles and movie cards. Items go through an AsyncListDiffer, and the differ's current list is
 * what every count, view-type lookup and bind reads. On the first onCreateViewHolder, the adapter
 * resolves card size and TV mode once and caches them in cardSize and isTv. Those values drive
 * focus, elevation and fixed widths at inflation, and how the action button behaves at bind time.
 * Recycled media holders have their image loads cleared.
 */
package app.vod

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import app.channels.FormFactor
import app.channels.NetworkHelper
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.ClickCallback
import com.telsara.app.ui.ItemDiffCallback
import com.telsara.app.util.BannerHelper

class MoviesAdapter(
    val primaryListener: ClickCallback,
    val secondaryListener: ClickCallback? = null,
    val fixedWidth: Boolean = false,
    val landscapeCards: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The diff runs off the main thread, so currentList may lag a submit until the diff is
     * applied.
     */
    private val differ = AsyncListDiffer(this, diffCallback)

    fun replaceItems(newList: List<SearchResponse>) {
        // The list is copied with toList, so if the caller later mutates its list, the list
        // already handed to the differ does not change.
        differ.submitList(newList.toList())
    }

    fun appendItems(newList: List<SearchResponse>) {
        if (newList.isEmpty()) return
        val current = differ.currentList
        // A new list is built rather than the current one being mutated, because the differ diffs
        // against the list it already holds.
        val updated = current + newList
        differ.submitList(updated)
    }

    override fun getItemCount(): Int = differ.currentList.size

    /**
     * An item whose title equals the sentinel string becomes a banner, whatever its type.
     * Otherwise Live items become channels and everything else becomes a movie card.
     */
    override fun getItemViewType(position: Int): Int {
        val item = differ.currentList[position]
        if (item.title == "__ADSTERA_BANNER__") return TYPE_BANNER
        return if (item.type == TvType.Live) TYPE_CHANNEL else TYPE_MOVIE
    }

    /**
     * Both fields stay null until the first onCreateViewHolder fills them. A caller can set them
     * earlier to skip detection.
     */
    var cardSize: FormFactor? = null
    var isTv: Boolean? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = differ.currentList[position]
        if (holder is BannerViewHolder) {
            // bannerLoaded lives on the holder, so only the first bind of each holder loads the
            // banner. Later rebinds keep the web view's current content.
            if (!holder.bannerLoaded) {
                holder.bannerLoaded = true
                BannerHelper.loadBanner(holder.bannerWebView)
            }
            return
        }
        if (holder !is MediaViewHolder) return

        val type = getItemViewType(position)
        // Channel tiles bind only a title and an icon, then return, so movie-only views are never
        // touched for them.
        if (type == TYPE_CHANNEL) {
            (holder.landscapeTitle ?: holder.landscapeTitleFallback)?.text = item.title
            (holder.landscapePoster ?: holder.landscapePosterFallback)?.let { 
                NetworkHelper.loadIconImage(it, item.posterUrl)
            }
            holder.itemView.setOnClickListener(ItemClickListener(holder.adapter, item, 0))
            return
        }

        holder.title?.text = item.title
        // Each optional field is explicitly shown or hidden, so a recycled holder never keeps text
        // from its previous item.
        if (item.year != null) { holder.year?.text = item.year.toString(); holder.year?.visibility = View.VISIBLE } else { holder.year?.visibility = View.GONE }
        if (!item.rating.isNullOrEmpty()) { holder.rating?.text = "★ ${item.rating}"; holder.rating?.visibility = View.VISIBLE } else { holder.rating?.visibility = View.GONE }
        
        if (item.progress != null) {
            // The bar is clamped to 0..100, but the label shows the raw value. For example,
            // progress 40 gives scaleX 0.4, while progress 150 shows "150%" with a full bar.
            val safeProgress = (item.progress ?: 0).coerceIn(0, 100)
            holder.progressText?.text = "${item.progress}%"
            holder.progressText?.visibility = View.VISIBLE
            holder.progressBar?.scaleX = (safeProgress / 100f)
            // pivotX 0 makes the scaled bar grow from the left edge instead of shrinking toward
            // its centre.
            holder.progressBar?.pivotX = 0f
        } else {
            holder.progressText?.visibility = View.GONE
            holder.progressBar?.scaleX = 0f
        }

        if (!item.timeText.isNullOrEmpty()) { holder.time?.text = item.timeText; holder.time?.visibility = View.VISIBLE } else { holder.time?.visibility = View.GONE }
        
        holder.poster?.let { NetworkHelper.loadThumbnail(it, item.posterUrl, item.isRestricted) }
        
        holder.restrictedBadge?.visibility = if (item.isRestricted) View.VISIBLE else View.GONE
        holder.downloadedBadge?.visibility = if (item.isDownloaded) View.VISIBLE else View.GONE
        
        val adapter = holder.adapter
        // isTv is null only before any view holder has been created, and that case is read as not
        // TV.
        val isTvCurrent = adapter.isTv ?: false
        val hasSecondary = adapter.secondaryListener != null
        // On TV the action view is hidden and taken out of focus and clicks, so D-pad navigation
        // stops only on the card itself.
        if (isTvCurrent) {
            holder.actionView?.visibility = View.GONE
            holder.actionView?.isFocusable = false
            holder.actionView?.isClickable = false
        } else {
            holder.actionView?.visibility = if (hasSecondary) View.VISIBLE else View.GONE
            holder.actionView?.setOnClickListener(ItemClickListener(adapter, item, 1))
        }
        holder.itemView.setOnClickListener(ItemClickListener(adapter, item, 2))
        // The listener is cleared when there is no secondary callback, so a recycled view does not
        // keep a long-press from an earlier bind.
        if (hasSecondary) {
            holder.itemView.setOnLongClickListener(ItemLongClickListener(adapter, item))
        } else {
            holder.itemView.setOnLongClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // FormFactor.of runs once per adapter, and the result is reused for every later holder.
        val sizeRef = cardSize ?: FormFactor.of(parent.context).also { cardSize = it }
        val tvRef = isTv ?: run {
            // If the service is missing, the safe cast yields null, so the comparison is false and
            // the adapter treats the device as not TV.
            val result = try {
                (parent.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                    ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            } catch (_: Exception) { false }
            isTv = result
            result
        }

        if (viewType == TYPE_BANNER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_banner, parent, false)
            return BannerViewHolder(view)
        }

        val resource = if (viewType == TYPE_CHANNEL) {
            R.layout.item_channel
        } else if (landscapeCards) {
            R.layout.item_movie_landscape_card
        } else {
            R.layout.item_movie_card
        }

        val view = LayoutInflater.from(parent.context).inflate(resource, parent, false)
        
        // Cards take focus only on TV. Turning off focus in touch mode means a tap fires the click
        // straight away instead of focusing first.
        view.isFocusable = tvRef
        view.isFocusableInTouchMode = false
        if (!tvRef) view.stateListAnimator = null
        if (tvRef) {
            view.elevation = 0f
            (view as? androidx.cardview.widget.CardView)?.cardElevation = 0f
            
            // CardViews nested one level down also lose their elevation
            (view as? android.view.ViewGroup)?.let { group ->
                for (i in 0 until group.childCount) {
                    (group.getChildAt(i) as? androidx.cardview.widget.CardView)?.cardElevation = 0f
                }
            }
        }
        
        // With fixedWidth, the layout width is replaced by FormFactor.widthFor, which gets
        // per-size values picked first by channel type and then by landscapeCards.
        if (fixedWidth) {
            view.layoutParams = view.layoutParams.apply {
                val ctx = parent.context
                width = when {
                    viewType == TYPE_CHANNEL -> FormFactor.widthFor(ctx, when (sizeRef) {
                        FormFactor.SMALL -> 9.8f
                        FormFactor.MEDIUM -> 6.5f
                        FormFactor.LARGE -> 4.2f
                    }, 78f, 130f)
                    landscapeCards -> FormFactor.widthFor(ctx, when (sizeRef) {
                        FormFactor.SMALL -> 5.5f
                        FormFactor.MEDIUM -> 3.3f
                        FormFactor.LARGE -> 2.15f
                    }, 150f, 260f)
                    else -> FormFactor.widthFor(ctx, when (sizeRef) {
                        FormFactor.SMALL -> 7.8f
                        FormFactor.MEDIUM -> 5.5f
                        FormFactor.LARGE -> 3.3f
                    }, 96f, 190f)
                }
            }
        }
        return MediaViewHolder(this, view)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Clearing Glide and the drawable stops a late image load from landing on a reused view.
        // Banner holders are left alone.
        if (holder is MediaViewHolder) {
            holder.poster?.let {
                try { com.bumptech.glide.Glide.with(it).clear(it) } catch (_: Exception) {}
                it.setImageDrawable(null)
            }
            holder.landscapePoster?.let {
                try { com.bumptech.glide.Glide.with(it).clear(it) } catch (_: Exception) {}
                it.setImageDrawable(null)
            }
            holder.landscapePosterFallback?.let {
                try { com.bumptech.glide.Glide.with(it).clear(it) } catch (_: Exception) {}
                it.setImageDrawable(null)
            }
        }
    }

    companion object {
        private val diffCallback = ItemDiffCallback<SearchResponse>(4)
        private const val TYPE_MOVIE = 0
        private const val TYPE_CHANNEL = 1
        private const val TYPE_BANNER = 2
    }
}
