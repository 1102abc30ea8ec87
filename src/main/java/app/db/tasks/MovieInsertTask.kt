/*
 * Builds one WatchHistory record from the playback details given to the constructor, adding the
 * current time and the name of the provider found for contentId. It then writes the record through
 * favoriteDao's database inside a Room transaction. The write's own result is dropped and the task
 * always yields Unit once the write returns.
 */
package app.db.tasks

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import app.data.download.DownloadActionFunction
import app.data.download.WatchHistory
import com.telsara.app.providers.ProviderFactory
import com.telsara.app.providers.TvType
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class MovieInsertTask(
    val contentId: String,
    val season: Int,
    val episode: Int,
    val title: String,
    val posterUrl: String,
    val type: TvType,
    val lastWatchedPosition: Long,
    val duration: Long,
    val sourceIndex: Int,
    val subtitleTrackIndex: Int,
    val audioTrackIndex: Int,
    val qualityTrackIndex: Int,
    val cache: ContentRepository,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The clock value is read when the task runs, not when it is built. The provider named is
        // the one that the player loads the title's url with.
        val item = WatchHistory(
            contentId,
            season,
            episode,
            title,
            posterUrl,
            type,
            lastWatchedPosition,
            duration,
            System.currentTimeMillis(),
            sourceIndex,
            subtitleTrackIndex,
            audioTrackIndex,
            qualityTrackIndex,
            ProviderFactory.getProviderByUrl(contentId).name,
        )
        // The local is named userDao but holds cache.favoriteDao, and its primary handle must be a
        // RoomDatabase or the cast throws ClassCastException before anything is written.
        val userDao = cache.favoriteDao
        val database = userDao.primary as RoomDatabase
        // Flags false and true ask for a writable connection inside a transaction.
        // DownloadActionFunction receives 4 with the finished item.
        performSuspending(
            database,
            false,
            true,
            DownloadActionFunction(4, userDao, item),
        )
        return kotlin.Unit
    }
}
