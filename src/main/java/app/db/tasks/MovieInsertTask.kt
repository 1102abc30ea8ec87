package app.db.tasks

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import app.data.download.DownloadActionFunction
import app.data.download.WatchHistory
import com.telsara.app.providers.ProviderFactory
import com.telsara.app.providers.TvType
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Builds one WatchHistory row from the captured fields and writes it through the repository's
 * favoriteDao.
 */
class MovieInsertTask(
    val movieTitle: String,
    val releaseYear: Int,
    val duration: Int,
    val posterUrl: String,
    val pageUrl: String,
    val tvType: TvType,
    val startTime: Long,
    val endTime: Long,
    val rating: Int,
    val quality: Int,
    val episodeCount: Int,
    val seasonCount: Int,
    val cache: ContentRepository,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The clock value is read when the task runs, not when it is built. The provider named is
        // the one that the player loads the title's url with.
        val item = WatchHistory(
            movieTitle,
            releaseYear,
            duration,
            posterUrl,
            pageUrl,
            tvType,
            startTime,
            endTime,
            System.currentTimeMillis(),
            rating,
            quality,
            episodeCount,
            seasonCount,
            ProviderFactory.getProviderByUrl(movieTitle).name,
        )
        // This is cache.favoriteDao. Its primary must be a RoomDatabase, or the cast throws.
        val userDao = cache.favoriteDao
        val database = userDao.primary as RoomDatabase
        performSuspending(
            database,
            false,
            true,
            DownloadActionFunction(4, userDao, item),
        )
        // Returns Unit and drops the call's result.
        return kotlin.Unit
    }
}
