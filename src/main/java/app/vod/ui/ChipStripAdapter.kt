/*
 * Shows one optional row above other content, in a mode fixed by the constructor: a horizontal
 * chip row or a sort tab header. The row exists only while visible is true, and setShown reports
 * that one-item change to the RecyclerView. On bind, chip mode hands the chip list in data to a
 * nested adapter, and sort mode selects the tab for the sort string in data.
 */
package app.vod.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.ui.ChipRowAdapter
import com.telsara.app.ui.SortTabListener

class ChipStripAdapter private constructor(
    val mode: Int,
    val callback: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var visible: Boolean = false
    var data: Any? = null

    // Chips row: data holds the chip list
    constructor(callback: (String) -> Unit) : this(0, callback) {
        data = emptyList<Any>()
    }

    // Sort header: data holds the selected sort
    constructor(callback: (String) -> Unit, flag: Byte) : this(1, callback) {
        data = "Latest"
    }

    fun setShown(value: Boolean) {
        // Returning early stops a repeated call from reporting an insert or removal that did not
        // happen, which would put the adapter's count out of step with the RecyclerView.
        if (visible == value) return
        visible = value
        if (value) notifyItemInserted(0) else notifyItemRemoved(0)
    }

    override fun getItemCount(): Int = if (visible) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (mode == 0) {
            ChipRowHolder(
                this,
                LayoutInflater.from(parent.context).inflate(R.layout.item_vod_chips_row, parent, false)
            )
        } else {
            SortHeaderHolder(
                this,
                LayoutInflater.from(parent.context).inflate(R.layout.item_vod_sort_header, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (mode == 0) {
            val h = holder as ChipRowHolder
            @Suppress("UNCHECKED_CAST")
            val chips = data as List<Pair<String, String>>
            val chipAdapter = h.adapter
            // The nested adapter is built on first bind and kept on the holder, so later binds
            // only swap its items and refresh it.
            if (chipAdapter == null) {
                val newAdapter = ChipRowAdapter(chips, h.owner.callback)
                h.adapter = newAdapter
                h.recycler.adapter = newAdapter
            } else {
                chipAdapter.items = chips
                chipAdapter.notifyDataSetChanged()
            }
        } else {
            val h2 = holder as SortHeaderHolder
            val sort = data as String
            val tabs = h2.tabLayout
            val oldListener = h2.listener
            if (oldListener != null) {
                tabs.removeOnTabSelectedListener(oldListener)
            }
            // The old listener is removed, and the new one is added only after select, so setting
            // the tab here is not reported as a user choice; "Popular" selects tab 1, and anything
            // else, such as "Latest", selects tab 0.
            val selectedIndex = if (sort == "Popular") 1 else 0
            tabs.getTabAt(selectedIndex)?.select()
            val newListener = SortTabListener(3, h2.owner)
            h2.listener = newListener
            tabs.addOnTabSelectedListener(newListener)
        }
    }
}
