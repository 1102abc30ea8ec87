/*
 * Re-queues one download by marking its stored row QUEUED and then starting queue processing for
 * the application.
 */
package app.downloads.ui

import android.app.Application
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import app.download.queueMutex
import app.download.startQueueProcessing
import com.telsara.app.data.local.db.AppDatabase
import org.json.JSONObject

class QueueDownloadContinuation(
    private val viewModel: DownloadsViewModel,
    private val download: DownloadedItem,
    private val videoUrl: String
) {
    suspend fun run() {
        AppDatabase.getDatabase(viewModel.getApplication<Application>()).getFavoriteDao()
            .updateDownloadState(download.contentId, DownloadStatus.QUEUED)

        // LinkedHashMap keeps the JSON key order. Null header JSON reads as "{}", so
        // {"Referer":"x"} gives one entry and no headers give an empty map.
        val headersMap = LinkedHashMap<String, String>()
        // Any parse failure is swallowed, leaving the map with whatever keys were read before it.
        try {
            val jsonObj = JSONObject(download.videoHeadersJson ?: "{}")
            val keysIterator = jsonObj.keys()
            while (keysIterator.hasNext()) {
                val key = keysIterator.next()
                headersMap[key] = jsonObj.getString(key)
            }
        } catch (e: Exception) {
            // Headers that fail to parse are ignored
        }

        val app = viewModel.getApplication<Application>()
        val currentItem = download.copy(downloadState = DownloadStatus.QUEUED)
        val currentUrl = videoUrl
        val subUrl = download.subtitleUrl

        val queueMutex = queueMutex
        startQueueProcessing(app)
    }
}
