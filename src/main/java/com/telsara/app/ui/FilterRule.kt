package com.telsara.app.ui

import android.content.Context
import java.util.Locale

/**
 * Sort keys for VodPlayerActivity.filterSubtitleOptions, applied after SubtitleFilter. Lower keys
 * come first:
 * 15: subtitles in the viewer's subtitle language ("vod_pref_sub_lang", "default" being the
 *     device language) before the others;
 * 16: the subtitle the viewer picked (activeSubtitle, same URL) before the others;
 * 17: provided subtitles before the "External" ones the viewer added;
 * 18: by language name, alphabetically (needs no activity).
 */
class FilterRule(
    private val kind: Int,
    private val activity: VodPlayerActivity? = null
) : (VodSubtitle) -> Comparable<*>? {

    override fun invoke(subtitle: VodSubtitle): Comparable<*>? {
        return when (kind) {
            15 -> {
                val host = activity ?: return 0
                val pref = host.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .getString("vod_pref_sub_lang", "default") ?: "default"
                val code = if (pref == "default") host.locale.language.lowercase() else pref.lowercase()
                val name = if (pref == "default") host.locale.displayLanguage.lowercase() else VodPlayerActivity.languageName(pref)
                if (VodPlayerActivity.matchesLanguageTrack(subtitle, code, name)) 0 else 1
            }
            16 -> if (activity?.activeSubtitle?.url == subtitle.url) 0 else 1
            17 -> if (subtitle.name.startsWith("External", ignoreCase = true)) 1 else 0
            else -> VodPlayerActivity.formatLanguageName(subtitle.name).lowercase(Locale.ROOT)
        }
    }
}
