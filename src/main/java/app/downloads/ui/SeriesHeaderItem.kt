package app.downloads.ui

/** A series group header (title, episode count, size, expand chevron). */
data class SeriesHeader(
    val seriesId: String,
    val title: String,
    val episodeCount: Int,
    val totalBytes: Long,
    val expanded: Boolean,
) : DownloadListItem()
