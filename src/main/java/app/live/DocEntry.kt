package app.live

import ma.g_2

/**
 * Data class equality compares both doc and ts.
 */
data class DocEntry(
    val doc: g_2,
    val ts: Long
)
