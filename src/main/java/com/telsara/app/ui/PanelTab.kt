package com.telsara.app.ui

/**
 * The tabs of a player's options panel: stream sources (and audio tracks), subtitles, video
 * quality, and the subtitle-style settings.
 */
enum class PanelTab {
    SOURCE,
    SUBTITLE,
    QUALITY,
    SETTINGS,
}
