/*
 * Backs an option picker that works either in single-select mode, tracked by selectedId, or in
 * multi-select mode, tracked by selectedIds. applySelection seeds that state from each option's
 * selected flag before submitting the list. Binding then reads the check state from the adapter's
 * state rather than from the option itself, and a "sel" payload in single-select mode rebinds only
 * the check mark.
 */
package app.downloads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.telsara.app.R

class SelectableOptionAdapter(
    val onSelectionChanged: (SelectableOption) -> Unit,
    val multiSelect: Boolean
) : ListAdapter<SelectableOption, OptionViewHolder>(diffCallback) {

    /**
     * -1 means no selection; applySelection leaves it there only for an empty list.
     */
    var selectedId: Int = -1
    val selectedIds = LinkedHashSet<Int>()

    /**
     * Returns null when nothing is selected or the selected id is not in the current list.
     */
    fun findSelectedItem(): SelectableOption? = currentList.find { it.id == selectedId }

    fun applySelection(newList: ArrayList<SelectableOption>) {
        // Single-select: anchor on the first selected option, else on the first option.
        if (!multiSelect) {
            // With ids 4, 7 and 9 and only 7 flagged, 7 is chosen; with none flagged, 4; with an
            // empty list, -1.
            selectedId = newList.firstOrNull { it.selected }?.id
                ?: newList.firstOrNull()?.id
                ?: -1
        } else {
            selectedIds.clear()
            newList.forEach { option -> if (option.selected) selectedIds.add(option.id) }
        }
        // Selection state is set before submitting, so binds caused by the diff already see it.
        submitList(newList)
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<SelectableOption>() {
            override fun areItemsTheSame(old: SelectableOption, new: SelectableOption): Boolean =
                old.id == new.id

            override fun areContentsTheSame(old: SelectableOption, new: SelectableOption): Boolean =
                old.title == new.title && old.subtitle == new.subtitle && old.selected == new.selected
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_selectable_option, parent, false)
        return OptionViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        // The check state comes from the adapter's selection state, not from the option's own
        // selected flag.
        val isSelected = if (multiSelect) selectedIds.contains(getItem(position).id) else getItem(position).id == selectedId
        getItem(position).also { item ->
            holder.titleView.text = item.title
            holder.subtitleView.let { view ->
                val isSubtitleEmpty = item.subtitle.isNullOrEmpty()
                view.visibility = when {
                    isSubtitleEmpty -> View.GONE
                    else -> View.VISIBLE
                }
                view.text = item.subtitle
            }
        }
        holder.bindSelected(isSelected)
    }

    override fun onBindViewHolder(
        holder: OptionViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        // Single-select "sel" payload: only the check state is rebound.
        if (payloads.contains("sel") && !multiSelect) {
            // Multi-select, or any other payload, falls through to the base call, which does a
            // full bind.
            holder.bindSelected(getItem(position).id == selectedId)
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

}
