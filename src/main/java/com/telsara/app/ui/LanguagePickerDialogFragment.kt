package com.telsara.app.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.telsara.app.R

/**
 * The preferred audio or subtitle language of the VOD player, saved in "telsara_prefs" as
 * "vod_pref_audio_lang" or "vod_pref_sub_lang" by OptionClickListener's cases 2 and 3; the
 * subtitle list has an extra "off" entry. [onChanged] runs after a choice is saved.
 */
class LanguagePickerDialogFragment : DialogFragment() {

    enum class Type { AUDIO, SUBTITLE }

    private var onChanged: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val type = Type.valueOf(requireArguments().getString(ARG_TYPE, Type.AUDIO.name))
        val audio = type == Type.AUDIO
        val languages = listOf(
            "en" to R.string.english, "ar" to R.string.arabic, "fr" to R.string.french,
            "es" to R.string.spanish, "pt" to R.string.portuguese, "tr" to R.string.turkish,
            "de" to R.string.german, "it" to R.string.italian, "ru" to R.string.russian,
            "zh" to R.string.chinese, "hi" to R.string.hindi
        )
        val entries = buildList {
            add("default" to R.string.system_default)
            if (!audio) add("off" to R.string.disabled_off)
            addAll(languages)
        }
        val codes = entries.map { it.first }
        val labels = entries.map { getString(it.second) }.toTypedArray()
        val key = if (audio) "vod_pref_audio_lang" else "vod_pref_sub_lang"
        val prefs = requireContext().applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        // A saved code missing from the list falls back to index 0, "default".
        val checked = codes.indexOf(prefs.getString(key, "default") ?: "default").coerceAtLeast(0)
        return AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(getString(if (audio) R.string.pref_audio else R.string.pref_subtitle))
            .setSingleChoiceItems(
                labels, checked,
                OptionClickListener(this, codes.toTypedArray(), onChanged ?: {}, if (audio) 2 else 3)
            )
            .create()
    }

    companion object {
        private const val ARG_TYPE = "type"

        fun newInstance(type: Type, onChanged: () -> Unit): LanguagePickerDialogFragment =
            LanguagePickerDialogFragment().apply {
                arguments = Bundle().apply { putString(ARG_TYPE, type.name) }
                this.onChanged = onChanged
            }
    }
}
