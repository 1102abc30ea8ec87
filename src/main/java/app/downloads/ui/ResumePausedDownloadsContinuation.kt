/*
 * Re-queues every paused download that has a video URL, taken from the view model's current list,
 * and returns at once when that list has no value. Each resumed item has its row marked QUEUED,
 * its header JSON parsed into an ordered map and its own startQueueProcessing call, so the start
 * call runs once per item.
 */
package app.downloads.ui

import android.app.Application
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import app.download.queueMutex
import app.download.startQueueProcessing
import com.telsara.app.data.local.db.AppDatabase
import org.json.JSONObject

class ResumePausedDownloadsContinuation(
    private val viewModel: DownloadsViewModel
) {
    suspend fun run() {
        val downloads = viewModel.downloadsLiveData.value ?: return
        val pausedItems = downloads.filter { it.downloadState == DownloadStatus.PAUSED }
        
        var index = 0
        val items = pausedItems
        val size = items.size
        
        while (index < size) {
            var item: DownloadedItem? = null
            var videoUrl: String? = null
            
            // The inner loop shares index with the outer one, so each item is visited once and
            // items without a URL are passed over.
            while (index < size) {
                val candidate = items[index]
                index++
                val url = candidate.videoUrl
                if (url != null) {
                    item = candidate
                    videoUrl = url
                    break
                }
            }
            
            // Reached when all remaining items lack a URL: with paused [A with URL, B without], A
            // is queued, then B is consumed and the method returns.
            if (item == null) {
                return
            }

            AppDatabase.getDatabase(viewModel.getApplication<Application>()).getFavoriteDao()
                .updateDownloadState(item.contentId, DownloadStatus.QUEUED)

            val headersMap = LinkedHashMap<String, String>()
            try {
                val jsonObj = JSONObject(item.videoHeadersJson ?: "{}")
                val keysIterator = jsonObj.keys()
                while (keysIterator.hasNext()) {
                    val key = keysIterator.next()
                    headersMap[key] = jsonObj.getString(key)
                }
            } catch (e: Exception) {
                // Headers that fail to parse are ignored
            }

            val app = viewModel.getApplication<Application>()
            val currentItem = item.copy(downloadState = DownloadStatus.QUEUED)
            val currentUrl = videoUrl

            val queueMutex = queueMutex
            startQueueProcessing(app)
        }
    }
}
