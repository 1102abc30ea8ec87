/*
 * Shows filter options as checkable chips and tracks one selected value, matched against each
 * option's apiValue. A tap on an unselected chip goes through updateSelection, which refreshes
 * only the old and new chips, and then the callback gets the new value. Tapping the already
 * selected chip re-checks it instead of clearing it.
 */
package app.vod

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip

class FilterChipAdapter(
    val items: List<app.vd.model.FilterOption>,
    var selectedValue: String,
    val onSelectionChanged: (String) -> Unit
) : RecyclerView.Adapter<FilterChipViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterChipViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(com.telsara.app.R.layout.item_filter_chip, parent, false) as Chip
        
        // Add margin to chips
        val params = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Converts an 8dp gap to pixels; at a density of 2.0 this gives 16 px.
        params.marginEnd = (8 * parent.context.resources.displayMetrics.density).toInt()
        view.layoutParams = params
        
        return FilterChipViewHolder(this, view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: FilterChipViewHolder, position: Int) {
        val item = items[position]
        val label = item.label
        val value = item.apiValue
        with(holder.chip) {
            text = label
            isChecked = selectedValue == value
            setOnClickListener {
                if (selectedValue != value) {
                    updateSelection(value)
                    onSelectionChanged(value)
                } else {
                    // A checkable Chip toggles itself on click, so it is checked again here to
                    // keep the current selection from being cleared.
                    isChecked = true
                }
            }
        }
    }

    fun updateSelection(value: String) {
        // Returning early avoids rebinding when nothing changed.
        if (selectedValue == value) return
        // The index is looked up before and after the change so both rows rebind. A value that
        // matches no option gives -1, and that row is skipped.
        val oldIndex = items.indexOfFirst { it.apiValue == selectedValue }
        selectedValue = value
        val newIndex = items.indexOfFirst { it.apiValue == selectedValue }
        if (oldIndex != -1) notifyItemChanged(oldIndex)
        if (newIndex != -1) notifyItemChanged(newIndex)
    }
}
