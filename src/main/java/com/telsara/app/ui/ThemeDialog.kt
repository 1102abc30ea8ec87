package com.telsara.app.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import com.telsara.app.R

/**
 * Light, dark or system theme. The choice is saved as "theme_mode" and applied by
 * DialogClickListener4's theme case.
 */
class ThemeDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val themes = arrayOf(
            getString(R.string.theme_light),
            getString(R.string.theme_dark),
            getString(R.string.theme_system)
        )
        // MODE_NIGHT_FOLLOW_SYSTEM, and any other mode such as unspecified, preselects the third
        // entry.
        val checkedItem = when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> 0
            AppCompatDelegate.MODE_NIGHT_YES -> 1
            else -> 2
        }
        return AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(getString(R.string.title_select_theme))
            .setSingleChoiceItems(themes, checkedItem, DialogClickListener4(this, 2))
            .create()
    }
}
