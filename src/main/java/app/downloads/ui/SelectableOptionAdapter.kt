package app.downloads.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.ui.ItemDiffCallback

/**
 * Option list adapter with single-select (radio) or multi-select rows.
 */
class SelectableOptionAdapter(
    val onClick: ((SelectableOption) -> Unit)?,
    /** Allow several rows to be toggled independently. */
    val multiSelect: Boolean = false,
) : ListAdapter<SelectableOption, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    companion object {
        private val DIFF_CALLBACK = ItemDiffCallback<SelectableOption>(3)
    }

    /** Single-select state (multiSelect == false). */
    var selectedId: Int = -1

    /** Multi-select state (multiSelect == true) — the set of toggled-on option ids. */
    val selectedIds = mutableSetOf<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableOptionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_selectable_option, parent, false)
        return SelectableOptionViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as SelectableOptionViewHolder
        val isSelected = if (multiSelect) getItem(position).id in selectedIds
                         else getItem(position).id == selectedId
        val option = getItem(position)
        vh.titleView.text = option.title
        vh.subtitleView.isVisible = !option.subtitle.isNullOrEmpty()
        vh.subtitleView.text = option.subtitle
        vh.bindSelected(isSelected)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val vh = holder as SelectableOptionViewHolder
        // Single-select accepts a 'sel' payload
        // to refresh only the radio. Multi-select rebinds fully.
        if (payloads.any { it == "sel" }) {
            // With the 'sel' payload in single-select, only the radio is rebound from selectedId.
            // Multi-select and all other payloads fall through to a full bind.
            if (!multiSelect) { vh.bindSelected(getItem(position).id == selectedId); return }
        }
        super.onBindViewHolder(vh, position, payloads)
    }

    /** Seeds the selection from the options' selected flags and submits the list. */
    fun updateSelection(options: List<SelectableOption>) {
        if (!multiSelect) {
            // When nothing is flagged, the first option is selected. For example, [1, 2 flagged]
            // gives 2, and [1, 2] gives 1. An empty list gives -1, so findSelected returns null.
            selectedId = options.firstOrNull { it.selected }?.id
                ?: options.firstOrNull()?.id ?: -1
        } else {
            // Earlier toggles are dropped, and only flagged options stay selected.
            selectedIds.clear()
            for (o in options) if (o.selected) selectedIds.add(o.id)
        }
        // Selection is set before submitList, so rows bound from the new list read the new state.
        submitList(options)
    }

    /** The currently-highlighted option (single-select only). */
    fun findSelected(): SelectableOption? = currentList.find { it.id == selectedId }
}
