package app.db.tasks

import android.content.Context
import app.data.download.DownloadDao
import com.telsara.app.data.local.db.AppDatabase

/**
 * The app's stored content, read through the shared AppDatabase. Built with any context; the
 * database itself keeps only the application context. The other two DAOs and the favorites and
 * watch-history calls are in ContentRepositoryQueries.kt.
 */
class ContentRepository(context: Context) {
    /** The shared database; ContentRepositoryQueries reaches the favorites and history DAOs here. */
    internal val database: AppDatabase = AppDatabase.getDatabase(context)

    /** The downloads table (`downloaded_items`). */
    val downloadDao: DownloadDao = database.getFavoriteDao()
}
