package app.download

import android.content.Context
import app.data.download.DownloadedItem
import com.telsara.app.data.local.db.AppDatabase

/**
 * Entry point for queueing a new download from the options sheet.
 */
object DownloadRepository {

    /**
     * Writes the QUEUED row, then starts queue processing. The insert finishes first, so the
     * processor sees the new item.
     */
    suspend fun enqueue(context: Context, item: DownloadedItem) {
        AppDatabase.getDatabase(context).getFavoriteDao().insert(item)
        startQueueProcessing(context)
    }
}
