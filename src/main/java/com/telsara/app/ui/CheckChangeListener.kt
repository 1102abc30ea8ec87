package com.telsara.app.ui

import android.widget.CompoundButton
import callbacks.SelectionHolder
import app.chip.ChipGroupSelection
import com.google.android.material.chip.Chip

/**
 * Modes 0 and 1 save settings; any other mode keeps a chip group in sync.
 */
class CheckChangeListener(val mode: Int, val owner: Any?) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                val fragment = owner as SettingsFragment
                // Mode 0 is Context.MODE_PRIVATE. apply() writes to disk in the background.
                val prefs = fragment.requireContext().applicationContext.getSharedPreferences("telsara_prefs", 0)
                prefs.edit().putBoolean("event_notifications_enabled", isChecked).apply()
            }
            1 -> {
                val fragment = owner as SettingsFragment
                val prefs = fragment.requireContext().applicationContext.getSharedPreferences("telsara_prefs", 0)
                prefs.edit().putBoolean("download_wifi_only", isChecked).apply()
            }
            else -> {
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
    }
}
