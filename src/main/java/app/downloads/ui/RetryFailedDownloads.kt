/*
 * Walks the current download list and, for each failed item that has a video URL, marks its stored
 * state as queued and then starts queue processing.
 */
package app.downloads.ui

import android.app.Application
import app.data.download.DownloadStatus
import app.download.startQueueProcessing
import com.telsara.app.data.local.db.AppDatabase
import java.util.LinkedHashMap
import org.json.JSONObject

/** Re-queues every failed download that has a video URL. */
suspend fun retryFailedDownloads(viewModel: DownloadsViewModel) {
    // Reads the LiveData's last value; if nothing has been emitted yet it is null and the function
    // returns without doing anything.
    val list = viewModel.downloadsLiveData.value ?: return
    for (item in list.filter { it.downloadState == DownloadStatus.FAILED }) {
        // Failed items without a URL are skipped and keep their failed state.
        val url = item.videoUrl ?: continue
        AppDatabase.getDatabase(viewModel.getApplication<Application>()).getFavoriteDao()
            .updateDownloadState(item.contentId, DownloadStatus.QUEUED)
        val headers = LinkedHashMap<String, String>()
        try {
            val json = JSONObject(item.videoHeadersJson ?: "{}")
            val keys = json.keys()
            while (keys.hasNext()) { val k = keys.next(); headers[k] = json.getString(k) }
        } catch (_: Exception) {}
        item.copy(downloadState = DownloadStatus.QUEUED)
        startQueueProcessing(viewModel.getApplication<Application>())
    }
}
