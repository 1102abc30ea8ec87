package app.playlist

/**
 * A titled row of cached items, optionally tied to category data.
 */
data class CachedRowData(
    val title: String,
    val items: List<Any>,
    val isLandscape: Boolean = false,
    val categoryData: String? = null
)
