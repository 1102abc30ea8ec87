/*
 * Works out how one list changed into another for DiffUtil, in one of two modes fixed by the
 * constructor. Mode 0 holds an ArrayList and an ArrayObjectAdapter and compares their entries by
 * equality. Mode 1 holds two HomeRow lists: it matches rows by title alone, and treats contents as
 * unchanged only when the filter index and every item's url, title and posterUrl agree. DiffUtil
 * asks for both sizes first and then queries pairs of positions.
 */
package androidx.leanback.widget

import androidx.recyclerview.widget.DiffUtil
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.home.HomeRow

// ── Diff callback ────────────────────────────────────────────────────────
class RowDiffCallback : DiffUtil.Callback {
    // 0: old items against an ArrayObjectAdapter's items, 1: two lists of HomeRow
    @JvmField val mode: Int
    /**
     * getNewListSize() counts target and getOldListSize() counts items. In areContentsTheSame() and
     * areItemsTheSame(), the first position indexes items and the second indexes target.
     */
    @JvmField val target: Any
    /**
     * Old-side list; in mode 0 it must be an ArrayList, since getOldListSize and both comparisons
     * cast it to one.
     */
    @JvmField val items: List<*>

    constructor(target: ArrayObjectAdapter, items: ArrayList<*>) : super() {
        mode = 0
        this.target = target
        this.items = items
    }

    /**
     * The arguments run in the opposite order to the other constructor: old rows first, new rows
     * second.
     */
    constructor(items: List<*>, target: List<*>) : super() {
        mode = 1
        this.items = items
        this.target = target
    }

    override fun getNewListSize(): Int {
        return when (mode) {
            0 -> (target as ArrayObjectAdapter).size()
            else -> (target as List<*>).size
        }
    }

    override fun getOldListSize(): Int {
        return when (mode) {
            0 -> (items as ArrayList<*>).size
            else -> items.size
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        when (mode) {
            0 -> {
                val owner = target as ArrayObjectAdapter
                val oldItem = (items as ArrayList<*>)[oldItemPosition]
                val newItem = owner.get(newItemPosition)
                // Entries on both sides are compared by equality.
                return oldItem == newItem
            }
            else -> {
                val oldRow = items[oldItemPosition] as HomeRow
                val newRow = (target as List<*>)[newItemPosition] as HomeRow
                // Size is checked before zipping because zip stops at the shorter list; with 3 old
                // and 2 new items, only 2 pairs would be compared and the extra item would go
                // unnoticed.
                if (oldRow.items.size != newRow.items.size) return false
                if (oldRow.selectedFilterIndex != newRow.selectedFilterIndex) return false

                // Pairs run by index, with the new row's item first; each element is cast to
                // SearchResponse, so any other item type throws ClassCastException.
                val zipped = newRow.items.zip(oldRow.items)

                if (zipped.isNotEmpty()) {
                    for (i in zipped) {
                        val first = i.first as SearchResponse
                        val second = i.second as SearchResponse
                        if ((first.url != second.url) ||
                            (first.title != second.title) ||
                            (first.posterUrl != second.posterUrl)) {
                            return false
                        }
                    }
                }
                // Two rows with no items and the same filter index land here and count as
                // unchanged.
                return true
            }
        }
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        when (mode) {
            0 -> {
                val owner = target as ArrayObjectAdapter
                val oldItem = (items as ArrayList<*>)[oldItemPosition]
                val newItem = owner.get(newItemPosition)
                return oldItem == newItem
            }
            else -> return (items[oldItemPosition] as HomeRow).title == (target as List<*>)[newItemPosition].let { (it as HomeRow).title }
        }
    }

    fun i(oldItemPosition: Int, newItemPosition: Int) {
        when (mode) {
            0 -> {
                // reads both entries without using them
                val owner = target as ArrayObjectAdapter
                (items as ArrayList<*>)[oldItemPosition]
                owner.get(newItemPosition)
            }
            else -> {}
        }
    }
}
