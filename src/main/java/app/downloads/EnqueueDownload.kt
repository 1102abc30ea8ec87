/*
 * Marks one download as QUEUED in the local database, reads its JSON extras into a string map,
 * then makes sure the background download sync is running.
 */
package app.downloads

import android.app.Application
import com.telsara.app.data.local.db.AppDatabase
import data.DownloadItem
import app.data.download.DownloadStatus
import org.json.JSONObject
import sync.DownloadSync

suspend fun enqueueDownload(vm: DownloadsViewModel, item: DownloadItem, videoUrl: String) {
    val dao = AppDatabase.getDatabase(vm.getApplication<Application>()).downloadDao()
    dao.updateStatus(item.id, DownloadStatus.QUEUED)

    val headers = mutableMapOf<String, String>()
    try {
        // Null extras parse as an empty object; any parse or read error stops the loop, keeping
        // pairs read so far.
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
