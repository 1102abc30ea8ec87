package app.db.tasks

import a9.j_2
import androidx.leanback.widget.d1_2
import androidx.room.RoomDatabase
import app.data.download.DeleteWatchHistoryEpisode
import app.data.download.WatchHistoryByEpisode
import i9.SuspendFunction2
import kotlinx.coroutines.CoroutineScope
import y8.Continuation2

/**
 * Works on the key's entries from first to last. Both bounds go to the action unchanged, and their
 * order is not checked here.
 */
class CacheRangeTask(
    val owner: ContentRepository,
    val key: String,
    val first: Int,
    val last: Int,
    completion: Continuation2<*>?,
    // 0 queries the range, anything else deletes it
    val caseIndex: Int,
) : j_2(2, completion),
    SuspendFunction2<Any?, Any?, Any?> {
    override fun create(value: Any?, completion: Continuation2<*>): Continuation2<*> {
        // Any nonzero caseIndex is copied as 1, so both -3 and 5 produce delete tasks.
        return if (caseIndex == 0) {
            CacheRangeTask(owner, key, first, last, completion, 0)
        } else {
            CacheRangeTask(owner, key, first, last, completion, 1)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope
        val continuation = p2 as Continuation2<*>
        return (create(scope, continuation) as CacheRangeTask).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        return if (caseIndex == 0) {
            val favoriteDao = owner.favoriteDao
            val database = favoriteDao.primary as RoomDatabase
            d1_2.t(
                database,
                WatchHistoryByEpisode(favoriteDao, key, first, last),
                this,
                true,
                false,
            )
        } else {
            val favoriteDao = owner.favoriteDao
            val database = favoriteDao.primary as RoomDatabase
            // The flags are false then true here, the reverse of the query branch.
            d1_2.t(
                database,
                DeleteWatchHistoryEpisode(key, first, last),
                this,
                false,
                true,
            )
            // Returns Unit whatever the call returns, while the query branch returns the call's
            // result.
            kotlin.Unit
        }
    }
}
