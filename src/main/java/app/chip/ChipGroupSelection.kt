/*
 * Tracks which checkable chips are checked, by id. check records an id after unchecking any item
 * mapped to the current selected id, uncheck removes one unless told to keep the last, and
 * collectCheckedIds lists a group's checked children in view order for the group's listener. The
 * methods cast the two fields to a map and a set, so they assume the no-argument constructor.
 */
package app.chip

import android.content.Context
import android.view.ViewGroup
import app.callback.Callback
import app.checkable.CheckableItem
import app.chipgroup.ChipGroupHolder
import java.io.Serializable

class ChipGroupSelection {
    // Map of id to item for selection; holds the context when built from a context and callback
    @JvmField val chipsById: Any
    // Set of checked ids for selection; holds the name when built from a context and callback
    @JvmField val checkedIds: Serializable?
    @JvmField var chipGroupRef: Any? = null
    /**
     * When true, getSelectedId reports a checked id, and check first unchecks the item mapped to
     * it.
     */
    @JvmField var singleSelection = false
    @JvmField var selectionRequired = false

    constructor() {
        chipsById = HashMap<Int, CheckableItem>()
        checkedIds = HashSet<Int>()
    }

    constructor(
        context: Context,
        name: String?,
        callback: Callback,
        singleSelection: Boolean,
        selectionRequired: Boolean
    ) {
        this.chipsById = context
        this.checkedIds = name
        this.chipGroupRef = callback
        this.singleSelection = singleSelection
        this.selectionRequired = selectionRequired
    }

    fun check(chip: CheckableItem): Boolean {
        val id = chip.id
        val checkedIds = this.checkedIds as HashSet<Int>
        // An id that is already checked returns false and leaves the chip untouched.
        if (checkedIds.contains(id)) return false

        (chipsById as HashMap<Int, CheckableItem>)[getSelectedId()]?.let { current ->
            uncheck(current, suppressStateCheck = false)
        }

        val added = checkedIds.add(id)
        if (!chip.isChecked) {
            chip.isChecked = true
        }
        return added
    }

    fun collectCheckedIds(chipGroup: ViewGroup): ArrayList<Int> {
        val checked = HashSet(checkedIds as HashSet<Int>)
        val result = ArrayList<Int>()
        // Results follow child order, not check order: children 5, 3, 9 with 9 and 5 checked give
        // [5, 9]. Views that are not CheckableItem are skipped.
        for (i in 0 until chipGroup.childCount) {
            val view = chipGroup.getChildAt(i)
            if (view is CheckableItem) {
                if (checked.contains(view.id)) {
                    result.add(view.id)
                }
            }
        }
        return result
    }

    fun getSelectedId(): Int {
        val checkedIds = this.checkedIds as HashSet<Int>
        // Returns -1 in multi-selection mode or when nothing is checked.
        return if (singleSelection && checkedIds.isNotEmpty()) {
            checkedIds.first()
        } else {
            -1
        }
    }

    fun notifyCheckedChange() {
        val holder = chipGroupRef as ChipGroupHolder? ?: return
        val currentChecked = HashSet(checkedIds as HashSet<Int>)
        val group = holder.chipGroup
        val listener = group.v
        listener?.onCheckedStateChanged(group, group.w.collectCheckedIds(group))
    }

    fun uncheck(chip: CheckableItem, suppressStateCheck: Boolean): Boolean {
        val id = chip.id
        val checkedIds = this.checkedIds as HashSet<Int>
        if (!checkedIds.contains(id)) return false

        // With suppressStateCheck on and this the only checked id, the chip is forced back on and
        // false is returned, so checked {7} stays {7}.
        if (suppressStateCheck && checkedIds.size == 1 && checkedIds.contains(id)) {
            chip.isChecked = true
            return false
        }

        val removed = checkedIds.remove(id)
        if (chip.isChecked) {
            chip.isChecked = false
        }
        return removed
    }
}
