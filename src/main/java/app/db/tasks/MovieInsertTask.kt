package app.db.tasks

import a9.j_2
import androidx.leanback.widget.d1_2
import androidx.room.RoomDatabase
import app.data.download.DownloadActionFunction
import app.data.download.WatchHistory
import com.telsara.app.providers.TvType
import i9.SuspendFunction2
import kotlinx.coroutines.CoroutineScope
import y8.Continuation2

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
    completion: Continuation2<*>?,
) : j_2(2, completion),
    SuspendFunction2<Any?, Any?, Any?> {
    /**
     * Copies every field, so a fresh run writes the same row except for its clock reading.
     */
    override fun create(value: Any?, completion: Continuation2<*>): Continuation2<*> {
        return MovieInsertTask(
            movieTitle,
            releaseYear,
            duration,
            posterUrl,
            pageUrl,
            tvType,
            startTime,
            endTime,
            rating,
            quality,
            episodeCount,
            seasonCount,
            cache,
            completion,
        )
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope
        val continuation = p2 as Continuation2<*>
        return (create(scope, continuation) as MovieInsertTask).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        // The clock value is read when the task runs, not when it is built. The provider name is
        // always the fixed string DirectMovieBoxProvider.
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
            "DirectMovieBoxProvider",
        )
        // This is cache.favoriteDao. Its primary must be a RoomDatabase, or the cast throws.
        val userDao = cache.favoriteDao
        val database = userDao.primary as RoomDatabase
        d1_2.t(
            database,
            DownloadActionFunction(4, userDao, item),
            this,
            false,
            true,
        )
        // Returns Unit and drops the call's result.
        return kotlin.Unit
    }
}
