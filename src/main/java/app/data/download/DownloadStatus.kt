package app.data.download

/**
 * The state of a row in `downloaded_items`, stored as its name (see Converters). The queries
 * compare the names 'QUEUED', 'COMPLETED', 'DOWNLOADING_VIDEO' and 'DOWNLOADING_SUBTITLE', and the
 * download lists choose their badge by ordinal: queued 0, downloading 1 and 2, completed 3,
 * failed 4, paused 5.
 */
enum class DownloadStatus {
    QUEUED,
    DOWNLOADING_VIDEO,
    DOWNLOADING_SUBTITLE,
    COMPLETED,
    FAILED,
    PAUSED,
}
