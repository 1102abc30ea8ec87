package app.db.tasks

import android.content.Context
import app.data.download.ActivationCallback
import app.data.download.DownloadDao
import app.data.download.DownloadedItemDaoImpl
import app.data.download.ResourceHolder
import com.telsara.app.data.local.db.AppDatabase
import com.telsara.app.data.local.db.AppDatabase_Impl

/**
 * The app's stored content, read through the shared AppDatabase. Built with any context; the
 * database itself keeps only the application context.
 */
class ContentRepository(context: Context) {
    private val database = AppDatabase.getDatabase(context)

    /** The downloads table (`downloaded_items`). */
    val downloadDao: DownloadDao = database.getFavoriteDao()

    /** The same downloads DAO as its implementation, whose database the tasks run on. */
    val clearDao: DownloadedItemDaoImpl get() = downloadDao as DownloadedItemDaoImpl

    /** The favorites DAO; its target is the database. */
    val userDao: ActivationCallback get() = (database as AppDatabase_Impl).getChannelDao()

    /** The watch_history DAO; its primary is the database. */
    val favoriteDao: ResourceHolder get() = (database as AppDatabase_Impl).getPlaylistDao()
}
