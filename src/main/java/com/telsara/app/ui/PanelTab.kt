package com.telsara.app.ui

/**
 * The tabs of a player's options panel: video quality, subtitles, stream sources (and audio
 * tracks), and the subtitle-style settings. The option click listener dispatches on the ordinal
 * (0 quality, 1 subtitles, 2 audio), so the order is fixed.
 */
enum class PanelTab {
    QUALITY,
    SUBTITLE,
    SOURCE,
    SETTINGS,
}
