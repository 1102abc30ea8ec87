package com.telsara.app.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.telsara.app.R
import java.util.Locale

/**
 * The app language. OptionClickListener's language case saves a new choice and recreates the
 * activity so every screen follows it.
 */
class LanguageDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val langs = arrayOf(
            getString(R.string.english),
            getString(R.string.arabic),
            getString(R.string.french),
            getString(R.string.turkish),
            getString(R.string.portuguese),
            getString(R.string.spanish)
        )
        // These codes must stay in the same order as the labels above, because the dialog index
        // selects the code.
        val langCodes = arrayOf("en", "ar", "fr", "tr", "pt", "es")
        val currentLang = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString(
            "Locale.Helper.Selected.Language",
            Locale.getDefault().language
        ) ?: Locale.getDefault().language
        // A language that is not offered, such as "de", preselects index 0, English.
        val checkedItem = langCodes.indexOf(currentLang).coerceAtLeast(0)
        return AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(getString(R.string.select_language))
            .setSingleChoiceItems(langs, checkedItem, OptionClickListener(langCodes, currentLang, this, 1))
            .create()
    }
}
