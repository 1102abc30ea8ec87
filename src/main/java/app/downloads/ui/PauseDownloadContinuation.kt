/*
 * Pauses one download: its unique WorkManager job, named "download_" plus the content id, is
 * cancelled before the stored row is marked PAUSED, all on the calling coroutine.
 */
package app.downloads.ui

import android.app.Application
import androidx.work.WorkManager
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import com.telsara.app.data.local.db.AppDatabase

class PauseDownloadContinuation(
    private val viewModel: DownloadsViewModel,
    private val download: DownloadedItem
) {
    suspend fun run() {
        val workManager = WorkManager.getInstance(viewModel.getApplication<Application>())
        workManager.cancelUniqueWork("download_${download.contentId}")
        AppDatabase.getDatabase(viewModel.getApplication<Application>()).getFavoriteDao()
            .updateDownloadState(download.contentId, DownloadStatus.PAUSED)
    }
}
