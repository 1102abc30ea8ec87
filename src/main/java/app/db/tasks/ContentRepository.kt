package app.db.tasks

import android.content.Context
import app.data.download.DownloadDao
import com.telsara.app.data.local.db.AppDatabase

/**
 * The app's stored content, read through the shared AppDatabase. Built with any context; the
 * database itself keeps only the application context.
 */
class ContentRepository(context: Context) {
    /** The downloads table (`downloaded_items`). */
    val downloadDao: DownloadDao = AppDatabase.getDatabase(context).getFavoriteDao()
}
