/*
 * Requeues the paused downloads in the view model's current list: each one with a URL is set to
 * QUEUED in the database, its JSON extras are read into a header map, and the download sync is
 * started.
 */
package app.downloads

import android.app.Application
import com.telsara.app.data.local.db.AppDatabase
import app.data.download.DownloadStatus
import org.json.JSONObject
import sync.DownloadSync

suspend fun resumePausedDownloads(vm: DownloadsViewModel) {
    // Does nothing when the list has not been emitted yet.
    val items = vm.downloads.value ?: return
    val paused = items.filter { it.status == DownloadStatus.PAUSED }
    for (item in paused) {
        // Paused items without a URL are skipped and stay PAUSED.
        val url = item.url ?: continue
        val dao = AppDatabase.getDatabase(vm.getApplication<Application>()).downloadDao()
        dao.updateStatus(item.id, DownloadStatus.QUEUED)

        val headers = mutableMapOf<String, String>()
        try {
            val extras = JSONObject(item.extras ?: "{}")
            val keys = extras.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                headers[k] = extras.getString(k)
            }
        } catch (_: Exception) {}

        val queued = item.copy(status = DownloadStatus.QUEUED)
        DownloadSync.ensureStarted(vm.getApplication<Application>())
    }
}
