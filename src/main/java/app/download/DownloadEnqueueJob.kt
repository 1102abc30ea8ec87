package app.download

import android.content.Context
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import com.telsara.app.data.local.db.AppDatabase

/**
 * Mark the item as queued and start queue processing.
 */
suspend fun enqueueDownload(context: Context, item: DownloadedItem) {
    // The QUEUED write finishes before processing is triggered, so the processor can see this
    // item.
    val db = AppDatabase.getDatabase(context)
    
    // Mark the item as QUEUED in Room
    db.downloadDao().updateDownloadState(
        contentId = item.contentId,
        status = DownloadStatus.QUEUED,
    )

    // Trigger queue processing on the background scope
    startQueueProcessing(context)
}
