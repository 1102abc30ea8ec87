package com.telsara.app.ui

import java.util.Locale

/**
 * A sort key for VodPlayerActivity.filterSubtitleOptions (kind 1, the only kind it builds):
 * subtitles whose label, raw or as a language name, contains the typed query come first (0),
 * the rest after (1). A blank query matches every subtitle.
 */
class SubtitleFilter(
    private val activity: VodPlayerActivity,
    private val query: String,
    private val kind: Int
) : (VodSubtitle) -> Comparable<*>? {

    override fun invoke(subtitle: VodSubtitle): Comparable<*>? {
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.isEmpty()) return 0
        val label = subtitle.name.lowercase(Locale.ROOT)
        val languageName = VodPlayerActivity.formatLanguageName(subtitle.name).lowercase(Locale.ROOT)
        return if (label.contains(q) || languageName.contains(q)) 0 else 1
    }
}
