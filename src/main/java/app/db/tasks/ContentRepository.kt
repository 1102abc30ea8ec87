package app.db.tasks

import android.content.Context
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import app.data.download.ActivationCallback
import app.data.download.DownloadActionFunction
import app.data.download.DownloadDao
import app.data.download.DownloadedItemDaoImpl
import app.data.download.Favorite
import app.data.download.ResourceHolder
import app.data.download.WatchHistory
import com.telsara.app.data.local.db.AppDatabase
import com.telsara.app.data.local.db.AppDatabase_Impl
import com.telsara.app.providers.TvType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

    /** Every favorite, newest first. */
    @Suppress("UNCHECKED_CAST")
    suspend fun getAllFavorites(): List<Favorite> =
        withContext(Dispatchers.IO, CacheFlushTask(this, null, 1)) as List<Favorite>

    /** Every watch_history row, most recently watched first. */
    @Suppress("UNCHECKED_CAST")
    suspend fun getAllWatchHistory(): List<WatchHistory> =
        withContext(Dispatchers.IO, CacheFlushTask(this, null, 2)) as List<WatchHistory>

    /** The newest watch_history row for the content, or null. */
    suspend fun getWatchHistory(contentId: String): WatchHistory? =
        withContext(Dispatchers.IO, CacheStringTask(this, contentId, null, 1)) as WatchHistory?

    suspend fun isFavorite(contentId: String): Boolean =
        withContext(Dispatchers.IO, CacheStringTask(this, contentId, null, 3)) as Boolean

    suspend fun removeFavorite(contentId: String) {
        withContext(Dispatchers.IO, CacheStringTask(this, contentId, null, 5))
    }

    /**
     * Stores the favorite with the current time as addedTimestamp, through the favorites DAO's
     * insert action (DownloadActionFunction kind 2).
     */
    suspend fun addFavorite(contentId: String, title: String, posterUrl: String?, type: TvType, providerName: String) {
        val favorite = Favorite(contentId, title, posterUrl, type, System.currentTimeMillis(), providerName)
        withContext(Dispatchers.IO) {
            performSuspending(userDao.target as RoomDatabase, false, true, DownloadActionFunction(2, userDao, favorite))
        }
    }
}
