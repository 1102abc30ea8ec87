/*
 * Pauses every queued or in-progress download: it snapshots matching items from downloadsLiveData
 * (returning if it holds no list yet), cancels each item's unique WorkManager job, then stores
 * PAUSED through the favorite DAO.
 */
package app.downloads.ui

import android.app.Application
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import com.telsara.app.data.local.db.AppDatabase
import androidx.work.WorkManager

suspend fun DownloadsViewModel.cancelQueuedDownloads() {
    val itemsToCancel: List<DownloadedItem> = downloadsLiveData.value?.filter {
        it.downloadState == DownloadStatus.QUEUED ||
                it.downloadState == DownloadStatus.DOWNLOADING_VIDEO ||
                it.downloadState == DownloadStatus.DOWNLOADING_SUBTITLE
    } ?: return

    // Jobs are found by name, e.g. contentId 42 gives download_42, so this prefix must match the
    // name used when the work was enqueued.
    for (item in itemsToCancel) {
        // Cancelar el trabajo de descarga en segundo plano
        WorkManager.getInstance(getApplication<Application>()).cancelUniqueWork("download_" + item.contentId)
        // Marcar como pausada
        val db = AppDatabase.getDatabase(getApplication<Application>())
        db.getFavoriteDao().updateDownloadState(item.contentId, DownloadStatus.PAUSED)
    }
}
