package com.telsara.app.ui

import android.widget.CompoundButton

/**
 * Modes 0 and 1 save settings.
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
            // Other modes were Material's chip-group check bookkeeping (library code on
            // package-private Chip members); it stands in CheckChangeListenerLibraryParts.kt, out
            // of the build, and nothing in the app builds it.
        }
    }
}
