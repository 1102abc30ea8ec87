package com.telsara.app.ui

import android.view.View
import app.vod.ui.FilterChipAdapter
import com.google.android.material.chip.Chip

/**
 * Click on a filter chip; kind chooses the branch, and each branch casts owner, value and holder
 * to its own types.
 *
 * Kind 3: a chip of app.vod.ui.FilterChipAdapter (owner) carrying its value. Tapping the chip
 * that is already selected keeps it checked; any other chip becomes the selection (only the old
 * and new chips redraw) and the adapter's callback gets the value.
 */
class ChipClickListener(
    private val owner: Any?,
    private val value: Any?,
    private val holder: Any?,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            3 -> {
                val adapter = owner as FilterChipAdapter
                val selected = value as String
                if (adapter.selectedValue != selected) {
                    adapter.selectValue(selected)
                    adapter.callback(selected)
                } else {
                    // The checkable chip unchecked itself; the selection stays, so it is checked again.
                    (view as Chip).isChecked = true
                }
            }
        }
    }
}
