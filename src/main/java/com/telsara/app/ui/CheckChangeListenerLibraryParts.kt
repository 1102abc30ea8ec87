package com.telsara.app.ui

import android.widget.CompoundButton
import callbacks.SelectionHolder
import app.chip.ChipGroupSelection
import com.google.android.material.chip.Chip

/**
 * The part of [CheckChangeListener] that is library code: modes other than 0 and 1 were
 * Material's own chip listener, which keeps a chip group's checked state in sync (chip.u and
 * chip.t are Chip's package-private internal and user listeners under their shrunk names). It
 * stays out of the build; nothing in the app calls it.
 */
class CheckChangeListenerLibraryParts(val owner: Any?) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        val chip = owner as Chip
        val holder = chip.u
        if (holder != null) {
            val group = (holder as SelectionHolder).selection as ChipGroupSelection
            // Group listeners are notified only when check or uncheck changed the state;
            // uncheck respects selectionRequired.
            val changed = if (isChecked) group.check(chip) else group.uncheck(chip, group.selectionRequired)
            if (changed) {
                group.notifyCheckedChange()
            }
        }
        val listener = chip.t
        // The chip's own listener still gets the event after the group update.
        listener?.onCheckedChanged(button, isChecked)
    }
}
