package com.telsara.app.providers

/**
 * A subtitle track: its language label and file URL.
 */
data class SubtitleFile(
    val lang: String,
    val url: String
)
