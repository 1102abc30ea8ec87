/*
 * Shows a single-choice dialog for either the preferred audio language (mode 0) or the preferred
 * subtitle language (any other mode), with the current choice read from the "telsara_prefs" shared
 * preferences. Each branch builds a labels array and a codes array that run in parallel, so dialog
 * row i stands for codes[i]. Both the codes and a SearchResultAction built from the label and
 * value views go to OptionClickListener, which receives the row the user taps.
 */
package com.telsara.app.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.telsara.app.R

/**
 * LanguagePrefClickListener opens the language choice dialogs for the language settings.
 */
class LanguagePrefClickListener(
    val fragment: SettingsFragment,
    val labelView: TextView,
    val valueView: TextView,
    val mode: Int // 0=audio, otherwise subtitle
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Only the exact value 0 selects the audio branch. Every other value, including negatives,
        // opens the subtitle dialog.
        if (mode == 0) {
            val labelUpdater = SearchResultAction(fragment, labelView, valueView, 1)
            val labels = arrayOf(
                fragment.getString(R.string.system_default), fragment.getString(R.string.english),
                fragment.getString(R.string.arabic), fragment.getString(R.string.french),
                fragment.getString(R.string.spanish), fragment.getString(R.string.portuguese),
                fragment.getString(R.string.turkish), fragment.getString(R.string.german),
                fragment.getString(R.string.italian), fragment.getString(R.string.russian),
                fragment.getString(R.string.chinese), fragment.getString(R.string.hindi)
            )
            // Must keep the same length and order as labels, because the dialog index is used to
            // look up the code.
            val codes = arrayOf("default", "en", "ar", "fr", "es", "pt", "tr", "de", "it", "ru", "zh", "hi")
            val context = fragment.requireContext()
            val prefs = context.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
            val saved = prefs.getString("vod_pref_audio_lang", "default")
            // If the stored value is not one of the codes (for example "ja"), indexOf returns -1.
            // The next line then falls back to row 0, "default".
            val index = codes.indexOf(saved ?: "default")
            val checkedIndex = if (index >= 0) index else 0
            AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                .setTitle(fragment.getString(R.string.pref_audio))
                .setSingleChoiceItems(labels, checkedIndex, OptionClickListener(fragment, codes, labelUpdater, 2))
                .show()
        } else {
            val labelUpdater = SearchResultAction(fragment, labelView, valueView, 0)
            val labels = arrayOf(
                fragment.getString(R.string.system_default), fragment.getString(R.string.disabled_off),
                fragment.getString(R.string.english), fragment.getString(R.string.arabic),
                fragment.getString(R.string.french), fragment.getString(R.string.spanish),
                fragment.getString(R.string.portuguese), fragment.getString(R.string.turkish),
                fragment.getString(R.string.german), fragment.getString(R.string.italian),
                fragment.getString(R.string.russian), fragment.getString(R.string.chinese),
                fragment.getString(R.string.hindi)
            )
            // The extra "off" at index 1 shifts every language one row later than in the audio
            // list. For example, "en" is row 1 for audio but row 2 here.
            val codes = arrayOf("default", "off", "en", "ar", "fr", "es", "pt", "tr", "de", "it", "ru", "zh", "hi")
            val context = fragment.requireContext()
            val prefs = context.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
            // Subtitle choice is stored under its own key, so audio and subtitle preferences never
            // overwrite each other.
            val saved = prefs.getString("vod_pref_sub_lang", "default")
            val index = codes.indexOf(saved ?: "default")
            val checkedIndex = if (index >= 0) index else 0
            AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                .setTitle(fragment.getString(R.string.pref_subtitle))
                .setSingleChoiceItems(labels, checkedIndex, OptionClickListener(fragment, codes, labelUpdater, 3))
                .show()
        }
    }
}
