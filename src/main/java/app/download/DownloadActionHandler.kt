/*
 * Carries out a download notification action from a broadcast intent, using the favorites DAO for
 * stored state and WorkManager for the running work. Pause and cancel stop the unique work and
 * wait for it, write PAUSED or FAILED, update or clear the notification, then restart queue
 * processing. Resume and retry mark the item QUEUED and enqueue it again.
 */
package app.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager
import androidx.work.await
import app.data.download.DownloadStatus
import com.telsara.app.data.local.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun handleDownloadAction(
    context: Context,
    intent: Intent,
    downloadId: String,
    pendingResult: BroadcastReceiver.PendingResult
) {
    // Unknown actions do nothing, and pendingResult is finished in every case, even when a step
    // throws.
    try {
        val dao = AppDatabase.getDatabase(context).getFavoriteDao()
        when (intent.action) {
            "com.telsara.app.action.DOWNLOAD_PAUSE" -> {
                // Pause and cancel both address the work by "download_" plus the id. The pause waits
                // until the run is stopped, so that its progress cannot follow the paused notification.
                WorkManager.getInstance(context).cancelUniqueWork("download_$downloadId").await()

                dao.updateDownloadState(downloadId, DownloadStatus.PAUSED)
                val item = dao.getByContentId(downloadId)
                if (item != null) {
                    showPausedNotification(context, downloadId, item.title)
                } else {
                    // Notification id: non-negative hash of the download id, at least 10000
                    val notificationId = downloadId.hashCode() and 0x7fffffff
                    // Example: a hash of -5 masks to 2147483643 and is kept, while a masked 42 is
                    // raised to 10000, so all small hashes share notification 10000.
                    NotificationManagerCompat.from(context).cancel(if (notificationId >= 10000) notificationId else 10000)
                }

                // Runs after the state write, so queue processing already sees this id as PAUSED.
                startQueueProcessing(context)
            }
            "com.telsara.app.action.DOWNLOAD_RESUME" -> {
                // With no stored row, nothing is updated or enqueued.
                dao.getByContentId(downloadId)?.let { item ->
                    dao.updateDownloadState(downloadId, DownloadStatus.QUEUED)
                    // The enqueue is not awaited, so finish() can run before it completes, and its
                    // failures fall outside this try.
                    CoroutineScope(Dispatchers.IO).launch { enqueueDownload(context, item) }
                }
            }
            "com.telsara.app.action.DOWNLOAD_CANCEL" -> {
                WorkManager.getInstance(context).cancelUniqueWork("download_$downloadId").await()
                dao.updateDownloadState(downloadId, DownloadStatus.FAILED)
                // Notification id: non-negative hash of the download id, at least 10000
                val notificationId = downloadId.hashCode() and 0x7fffffff
                NotificationManagerCompat.from(context).cancel(if (notificationId >= 10000) notificationId else 10000)
                startQueueProcessing(context)
            }
            "com.telsara.app.action.DOWNLOAD_RETRY" -> {
                dao.getByContentId(downloadId)?.let { item ->
                    dao.updateDownloadState(downloadId, DownloadStatus.QUEUED)
                    CoroutineScope(Dispatchers.IO).launch { enqueueDownload(context, item) }
                }
            }
        }
    } finally { pendingResult.finish() }
}
