package app.download

import android.content.Context
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import com.telsara.app.data.local.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Mark the item as queued and start queue processing.
 */
suspend fun enqueueDownload(context: Context, item: DownloadedItem) {
    // The QUEUED write finishes before processing is triggered, so the processor can see this
    // item.
    val db = AppDatabase.getDatabase(context)
    
    // Mark the item as QUEUED in Room
    db.getFavoriteDao().updateDownloadState(
        contentId = item.contentId,
        status = DownloadStatus.QUEUED,
    )

    // Trigger queue processing on the background scope
    startQueueProcessing(context)
}

/**
 * enqueueDownload as a coroutine block, for callers that launch it: `launch(block =
 * DownloadEnqueueJob(context, item, null))`. The continuation argument is not used.
 */
class DownloadEnqueueJob(
    private val context: Context,
    private val item: DownloadedItem,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        enqueueDownload(context, item)
    }
}
