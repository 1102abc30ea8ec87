package app.vod

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.ui.MatchListAdapter
import com.telsara.app.ui.TabSelectionListener
import com.telsara.app.ui.VodBrowseCallbacks

/**
 * Adapter for the VOD fragment header that shows one of two layouts depending on its mode.
 *
 * | mode | ViewHolder type |
 * |------|-----------------|
 * | 0    | ChipsRowViewHolder |
 * | 1    | SortTabsHolder |
 *
 * @param callback    Interface back to the hosting fragment, handed to the chip row adapter.
 */
class VodHeaderAdapter
/**
 * The mode is fixed here. dataStorage must then hold the matching type, or the casts in
 * onBindViewHolder fail.
 */
private constructor(
    /** Switch selector: 0 = chips row, 1 = sort tabs header. */
    private val mode: Int,
    val callback: VodBrowseCallbacks,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Chips row header. */
    constructor(callback: VodBrowseCallbacks) : this(0, callback)

    /** Sort tabs header. */
    constructor(callback: VodBrowseCallbacks, sortHeader: Byte) : this(1, callback)

    // ── Mutable state ─────────────────────────────
    /** List of [CategoryChip] items (mode 0), or the current sort value as a String (mode 1). */
    var dataStorage: Any = if (mode == 0) emptyList<CategoryChip>() else "Latest"
    /**
     * Set while the header shows a cached page; the host's span lookup gives the header the full
     * width either way.
     */
    var isStatic = false
    /** True while the header shows its row (VodSpanSizeLookup counts it then). */
    val hasItems: Boolean get() = visible
    // Starts hidden, so the header has no rows until setVisible(true).
    private var visible: Boolean = false

    fun setVisible(visible: Boolean) {
        // Repeated calls with the same value return early. Insert and remove notifications then
        // match the real count change.
        if (this.visible == visible) return
        this.visible = visible
        if (visible) {
            notifyItemInserted(0)
        } else {
            notifyItemRemoved(0)
        }
    }

    // The header is always one row or none.
    override fun getItemCount(): Int = if (visible) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (mode) {
            0 -> {
                // Chips row
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_vod_chips_row, parent, false)
                return ChipsRowViewHolder(this, view)
            }
            else -> {
                // Sort tabs header
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_vod_sort_header, parent, false)
                return SortTabsHolder(this, view)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        when (mode) {
            0 -> {
                val holder = viewHolder as ChipsRowViewHolder
                // This cast is unchecked; wrong element types fail only when the chips are used.
                val categories = dataStorage as List<CategoryChip>
                val adapter = holder.chipsAdapter
                // The chip adapter is created once per holder. Later binds reuse it with the new
                // list.
                if (adapter == null) {
                    val newAdapter = MatchListAdapter(categories, holder.owner.callback)
                    holder.chipsAdapter = newAdapter
                    holder.chipsRecycler.adapter = newAdapter
                } else {
                    adapter.items = categories
                    adapter.notifyDataSetChanged()
                }
            }
            else -> {
                val holder = viewHolder as SortTabsHolder
                val sort = dataStorage as String
                // The previous listener is removed first, so rebinding never leaves more than one
                // of ours attached.
                holder.sortListener?.let { holder.tabsSort.removeOnTabSelectedListener(it) }
                // Only "Popular" maps to index 1. Any other value, including "Latest", maps to 0.
                holder.tabsSort.getTabAt(if (sort == "Popular") 1 else 0)?.select()
                val listener = TabSelectionListener(3, holder.owner)
                holder.sortListener = listener
                holder.tabsSort.addOnTabSelectedListener(listener)
            }
        }
    }
}
