package app.data.download

import kotlinx.coroutines.flow.Flow

/**
 * The Room DAO of the `downloaded_items` table. DownloadedItemDaoImpl is its hand-written
 * implementation; AppDatabase hands it out through getFavoriteDao.
 */
interface DownloadDao {
    suspend fun insert(item: DownloadedItem)

    suspend fun deleteByContentId(contentId: String)

    suspend fun getByContentId(contentId: String): DownloadedItem?

    /** Every row, newest download first, emitted again on each change to the table. */
    fun observeItems(): Flow<List<DownloadedItem>>

    /** The content ids of the completed downloads. */
    fun observeDownloads(): Flow<List<String>>

    suspend fun updateDownloadState(contentId: String, status: DownloadStatus)

    suspend fun updateProgress(contentId: String, percent: Int)

    suspend fun updateSubtitleProgress(contentId: String, percent: Int)

    suspend fun updateVideoFilePath(contentId: String, path: String?)

    suspend fun updateSubtitleFilePath(contentId: String, path: String?)

    suspend fun updateSubtitleFilePathsJson(contentId: String, json: String?)

    suspend fun updateFileSize(contentId: String, size: Long)

    /** The oldest QUEUED row, or null when nothing waits. */
    suspend fun getNextQueuedDownload(): DownloadedItem?

    /** How many rows are downloading their video or subtitles. */
    suspend fun getActiveDownloadCount(): Int
}
