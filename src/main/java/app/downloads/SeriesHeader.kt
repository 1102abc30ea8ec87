/*
 * A DownloadState row summarising one series' episode count, total bytes and expansion.
 */
package app.downloads

data class SeriesHeader(
    val seriesId: String,
    val title: String,
    val episodeCount: Int,
    val totalBytes: Long,
    val expanded: Boolean
) : DownloadState()
