package app.db.tasks

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import app.data.download.ActivationCallback
import app.data.download.DownloadActionFunction
import app.data.download.DownloadedItemDaoImpl
import app.data.download.Favorite
import app.data.download.ResourceHolder
import app.data.download.WatchHistory
import com.telsara.app.data.local.db.AppDatabase_Impl
import com.telsara.app.providers.TvType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * ContentRepository's favorites and watch-history side. It runs on the Room DAO implementations
 * (DownloadedItemDaoImpl, ActivationCallback, ResourceHolder), so it stands apart from the class
 * and builds once they do.
 */

/** The same downloads DAO as its implementation, whose database the tasks run on. */
internal val ContentRepository.clearDao: DownloadedItemDaoImpl get() = downloadDao as DownloadedItemDaoImpl

/** The favorites DAO; its target is the database. */
internal val ContentRepository.userDao: ActivationCallback get() = (database as AppDatabase_Impl).getChannelDao()

/** The watch_history DAO; its primary is the database. */
internal val ContentRepository.favoriteDao: ResourceHolder get() = (database as AppDatabase_Impl).getPlaylistDao()

/** Every favorite, newest first. */
@Suppress("UNCHECKED_CAST")
suspend fun ContentRepository.getAllFavorites(): List<Favorite> =
    withContext(Dispatchers.IO, CacheFlushTask(this, null, 1)) as List<Favorite>

/** Every watch_history row, most recently watched first. */
@Suppress("UNCHECKED_CAST")
suspend fun ContentRepository.getAllWatchHistory(): List<WatchHistory> =
    withContext(Dispatchers.IO, CacheFlushTask(this, null, 2)) as List<WatchHistory>

/** The newest watch_history row for the content, or null. */
suspend fun ContentRepository.getWatchHistory(contentId: String): WatchHistory? =
    withContext(Dispatchers.IO, CacheStringTask(this, contentId, null, 1)) as WatchHistory?

suspend fun ContentRepository.isFavorite(contentId: String): Boolean =
    withContext(Dispatchers.IO, CacheStringTask(this, contentId, null, 3)) as Boolean

suspend fun ContentRepository.removeFavorite(contentId: String) {
    withContext(Dispatchers.IO, CacheStringTask(this, contentId, null, 5))
}

/**
 * Stores the favorite with the current time as addedTimestamp, through the favorites DAO's
 * insert action (DownloadActionFunction kind 2).
 */
suspend fun ContentRepository.addFavorite(contentId: String, title: String, posterUrl: String?, type: TvType, providerName: String) {
    val favorite = Favorite(contentId, title, posterUrl, type, System.currentTimeMillis(), providerName)
    withContext(Dispatchers.IO) {
        performSuspending(userDao.target as RoomDatabase, false, true, DownloadActionFunction(2, userDao, favorite))
    }
}
