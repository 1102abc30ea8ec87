package androidx.leanback.widget

import androidx.recyclerview.widget.d_2
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.home.HomeRow

// ── Diff callback ────────────────────────────────────────────────────────
class y_2 : d_2 {
    // 0: old items against a c0_2's items, 1: two lists of HomeRow
    @JvmField val mode: Int
    /**
     * j() counts target and k() counts items. In a() and c(), the first position indexes items and
     * the second indexes target.
     */
    @JvmField val target: Any
    @JvmField val items: List<*>

    constructor(target: c0_2, items: ArrayList<*>) : super() {
        mode = 0
        this.target = target
        this.items = items
    }

    constructor(items: List<*>, target: List<*>) : super() {
        mode = 1
        this.items = items
        this.target = target
    }

    override fun j(): Int {
        return when (mode) {
            0 -> (target as c0_2).f.size
            else -> (target as List<*>).size
        }
    }

    override fun k(): Int {
        return when (mode) {
            0 -> (items as ArrayList<*>).size
            else -> items.size
        }
    }

    override fun a(oldItemPosition: Int, newItemPosition: Int): Boolean {
        when (mode) {
            0 -> {
                val owner = target as c0_2
                val oldItem = (items as ArrayList<*>)[oldItemPosition]
                val newItem = owner.f[newItemPosition]
                // Only null entries pass. A non-null entry on either side throws
                // ClassCastException.
                if (oldItem != null) throw ClassCastException()
                if (newItem != null) throw ClassCastException()
                return true
            }
            else -> {
                val oldRow = items[oldItemPosition] as HomeRow
                val newRow = (target as List<*>)[newItemPosition] as HomeRow
                // Equal item counts make the zip below cover every pair.
                if (oldRow.items.size != newRow.items.size) return false
                if (oldRow.selectedFilterIndex != newRow.selectedFilterIndex) return false

                val zipped = newRow.items.zip(oldRow.items)

                // Rows with no items compare equal once counts and filter index match.
                if (zipped.isNotEmpty()) {
                    for (i in zipped) {
                        val first = i.first as SearchResponse
                        val second = i.second as SearchResponse
                        // Each pair is compared only by url, title and posterUrl.
                        if ((first.url != second.url) ||
                            (first.title != second.title) ||
                            (first.posterUrl != second.posterUrl)) {
                            return false
                        }
                    }
                }
                return true
            }
        }
    }

    override fun c(oldItemPosition: Int, newItemPosition: Int): Boolean {
        when (mode) {
            0 -> {
                val owner = target as c0_2
                val oldItem = (items as ArrayList<*>)[oldItemPosition]
                val newItem = owner.f[newItemPosition]
                if (oldItem != null) throw ClassCastException()
                if (newItem != null) throw ClassCastException()
                return true
            }
            else -> return (items[oldItemPosition] as HomeRow).title == (target as List<*>)[newItemPosition].let { (it as HomeRow).title }
        }
    }

    override fun i(oldItemPosition: Int, newItemPosition: Int) {
        when (mode) {
            0 -> {
                // reads both entries without using them
                val owner = target as c0_2
                (items as ArrayList<*>)[oldItemPosition]
                owner.f[newItemPosition]
            }
            else -> {}
        }
    }
}
