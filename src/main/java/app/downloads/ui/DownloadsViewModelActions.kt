package app.downloads.ui

import android.app.Application
import app.data.download.DownloadedItem
import app.download.cancelDownload
import app.download.startQueueProcessing

// The Downloads screen's actions on DownloadsViewModel, as its listeners call them, each joined to
// the function that does the work.

suspend fun DownloadsViewModel.pauseDownload(item: DownloadedItem) = PauseDownloadContinuation(this, item).run()

suspend fun DownloadsViewModel.queueResumeDownload(item: DownloadedItem, videoUrl: String) = QueueDownloadContinuation(this, item, videoUrl).run()

suspend fun DownloadsViewModel.queueDownload(item: DownloadedItem, videoUrl: String) = QueueDownloadContinuation(this, item, videoUrl).run()

suspend fun DownloadsViewModel.cancelQueued() = cancelQueuedDownloads()

suspend fun DownloadsViewModel.resumePausedDownloads() = ResumePausedDownloadsContinuation(this).run()

suspend fun DownloadsViewModel.retryFailedDownloads() = app.downloads.ui.retryFailedDownloads(this)

/** As the drawer's delete: stop a running download, remove its files and row, free the slot. */
suspend fun DownloadsViewModel.deleteDownload(item: DownloadedItem) {
    val application = getApplication<Application>()
    cancelDownload(application, item.contentId)
    app.download.deleteDownload(application, item)
    repository.downloadDao.deleteByContentId(item.contentId)
    startQueueProcessing(application)
}
