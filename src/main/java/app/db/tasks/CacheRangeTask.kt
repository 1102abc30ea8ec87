/*
 * Either reads or deletes, depending on caseIndex, the watch-history selection given by key
 * together with first and last. Both branches work on favoriteDao's database through Room's
 * performSuspending.
 */
package app.db.tasks

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import app.data.download.DeleteWatchHistoryEpisode
import app.data.download.WatchHistoryByEpisode
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class CacheRangeTask(
    val owner: ContentRepository,
    val key: String,
    val first: Int,
    val last: Int,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    // 0 queries the range, anything else deletes it
    val caseIndex: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Only exactly 0 takes the query branch; any other value, negatives included, deletes.
        return if (caseIndex == 0) {
            val favoriteDao = owner.favoriteDao
            val database = favoriteDao.primary as RoomDatabase
            // A read-only connection with no transaction, and the query result is returned to the
            // caller unchanged.
            performSuspending(
                database,
                true,
                false,
                WatchHistoryByEpisode(favoriteDao, key, first, last),
            )
        } else {
            val favoriteDao = owner.favoriteDao
            val database = favoriteDao.primary as RoomDatabase
            // Unlike the query branch, this runs on a writable connection inside a transaction,
            // and the deletion's result is discarded in favour of Unit.
            performSuspending(
                database,
                false,
                true,
                DeleteWatchHistoryEpisode(key, first, last),
            )
            kotlin.Unit
        }
    }
}
