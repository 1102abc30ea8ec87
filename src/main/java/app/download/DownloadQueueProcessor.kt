package app.download

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import com.telsara.app.data.local.db.AppDatabase
import com.telsara.app.worker.DownloadWorker
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One mutex serialises every queue run. Without it, two runs could read the same active count and
 * together start more than maxConcurrent downloads.
 */
val queueMutex = Mutex()
/**
 * SupervisorJob keeps one failed run from cancelling the scope for later runs. IO suits the
 * database calls.
 */
private val queueScope = kotlinx.coroutines.CoroutineScope(
    kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
)

/**
 * Atomically check capacity and enqueue the next available download to maintain the maxConcurrent limit.
 */
private suspend fun processDownloadQueue(context: Context) {
    queueMutex.withLock {
        try {
            val db = AppDatabase.getDatabase(context)
            val downloadDao = db.getFavoriteDao()

            val prefs = context.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
            val maxConcurrent = prefs.getInt("max_concurrent_downloads", 2)

            // The count is read once and then tracked locally. With 1 active and a limit of 2, one
            // queued item is started.
            var activeCount = downloadDao.getActiveDownloadCount()
            Log.d("DownloadQueueManager", "processQueue: activeCount=$activeCount, maxConcurrent=$maxConcurrent")

            while (activeCount < maxConcurrent) {
                val nextQueued = downloadDao.getNextQueuedDownload()
                if (nextQueued != null) {
                    Log.d("DownloadQueueManager", "Enqueuing next queued item: ${nextQueued.title}")
                    // The status is set while the lock is still held, before the worker is
                    // enqueued.
                    downloadDao.updateDownloadState(
                        contentId = nextQueued.contentId,
                        status = DownloadStatus.DOWNLOADING_VIDEO,
                    )
                    enqueueDownloadWork(context, nextQueued)
                    activeCount++
                } else {
                    break
                }
            }
        } catch (e: Exception) {
            Log.e("DownloadQueueManager", "Failed to process download queue", e)
        }
    }
}

/**
 * Enqueue a download worker request.
 */
fun enqueueDownloadWork(context: Context, item: DownloadedItem) {
    val prefs = context.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
    val maxConcurrent = prefs.getInt("max_concurrent_downloads", 2)

    val inputData = workDataOf(
        "content_id" to item.contentId,
        "video_url" to (item.videoUrl ?: ""),
        "subtitle_url" to item.subtitleUrl,
        "subtitle_lang" to item.subtitleLang,
        "max_concurrent" to maxConcurrent,
    )

    val prefs1 = context.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
    // Defaults to Wi-Fi only, which maps to an unmetered network.
    val wifiOnly = prefs1.getBoolean("download_wifi_only", true)

    val constraints = Constraints.Builder()
        .setRequiredNetworkType(
            if (wifiOnly) {
                NetworkType.UNMETERED
            } else {
                NetworkType.CONNECTED
            },
        )
        .build()

    val request = OneTimeWorkRequestBuilder<DownloadWorker>()
        .setInputData(inputData)
        .setConstraints(constraints)
        .addTag("telsara_download")
        .addTag("dl_${item.contentId}")
        .build()

    // The unique name is per content id. KEEP leaves a run that is still going or waiting for its
    // retry (the failed run sets its row back to QUEUED and starts the queue) to WorkManager, so
    // its attempts count up to FAILED; paused and cancelled work is cancelled, so it starts anew.
    WorkManager.getInstance(context).enqueueUniqueWork(
        "download_${item.contentId}",
        ExistingWorkPolicy.KEEP,
        request,
    )
}

/**
 * Start queue processing on the background coroutine scope.
 */
fun startQueueProcessing(context: Context) {
    // Returns at once, and the queue is processed asynchronously.
    queueScope.launch {
        processDownloadQueue(context)
    }
}
