/*
 * Lists filter options as single-select chips, where each item is a pair of display label and
 * filter value. The checked chip is the one whose value equals selectedValue. Only selectValue
 * changes that value, so it can rebind just the chips whose state changed.
 */
package app.vod.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.telsara.app.R
import com.telsara.app.ui.ChipClickListener

class FilterChipAdapter(
    val items: List<Pair<String, String>>,
    selectedValue: String,
    val callback: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var selectedValue: String = selectedValue
        private set

    /**
     * Finds the old and new positions by value, before and after the change, and rebinds only
     * those. For example, with values All and movie, moving from All to movie rebinds positions 0
     * and 1. A value not in items still becomes selectedValue but rebinds nothing for it.
     */
    fun selectValue(value: String) {
        if (this.selectedValue == value) return
        // Find previously selected index
        var oldIndex = -1
        for ((index, item) in items.withIndex()) {
            if (item.second == this.selectedValue) { oldIndex = index; break }
        }
        this.selectedValue = value
        // Find newly selected index
        var newIndex = -1
        for ((index, item) in items.withIndex()) {
            if (item.second == this.selectedValue) { newIndex = index; break }
        }
        if (oldIndex != -1) notifyItemChanged(oldIndex)
        if (newIndex != -1) notifyItemChanged(newIndex)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_filter_chip, parent, false) as Chip
        val params = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Converts eight density-independent pixels to pixels, which gives 16 px on a density-2
        // screen.
        val marginPx = (8 * parent.context.resources.displayMetrics.density).toInt()
        params.marginEnd = marginPx
        view.layoutParams = params
        return ChipViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as ChipViewHolder
        val item = items[position]
        val displayLabel = item.first
        val value = item.second
        val checked = selectedValue == item.second
        h.chip.text = displayLabel
        h.chip.isChecked = checked
        h.chip.setOnClickListener(ChipClickListener(h.owner, value, h, 3))
    }
}
