/*
 * Runs one of six key-based operations on owner's DAOs, chosen by caseIndex. Case 0 calls clearDao
 * directly, cases 1 to 3 are read-only queries through performSuspending, and the remaining cases
 * are writes inside a transaction. Results differ by case: 0 to 2 return the DAO or query result
 * as is, case 3 reduces it to a Boolean, and the write cases return Unit.
 */
package app.db.tasks

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import app.data.download.WatchHistoryByContent
import app.data.download.DownloadActionFunction
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import unnamed.ContentActionFunction

class CacheStringTask(
    val owner: ContentRepository,
    val key: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    // Selects which DAO operation runs for the key
    val caseIndex: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (caseIndex) {
            0 -> {
                val clearDao = owner.clearDao
                // Only this case skips performSuspending and picks no connection flags itself, and
                // the DAO method's return value becomes the task's result.
                clearDao.deleteByContentId(key)
            }
            1 -> {
                val favoriteDao = owner.favoriteDao
                val database = favoriteDao.primary as RoomDatabase
                // Cases 1 and 2 differ only in the last WatchHistoryByContent argument, 1 here and 0
                // below.
                performSuspending(
                    database,
                    true,
                    false,
                    WatchHistoryByContent(favoriteDao, key, 1),
                )
            }
            2 -> {
                val favoriteDao = owner.favoriteDao
                val database = favoriteDao.primary as RoomDatabase
                performSuspending(
                    database,
                    true,
                    false,
                    WatchHistoryByContent(favoriteDao, key, 0),
                )
            }
            3 -> {
                val userDao = owner.userDao
                val database = userDao.target as RoomDatabase
                // The result is compared with null, so the task yields true when the block
                // returned a value and false when it returned null.
                performSuspending(
                    database,
                    true,
                    false,
                    DownloadActionFunction(3, userDao, key),
                ) != null
            }
            4 -> {
                val favoriteDao = owner.favoriteDao
                val database = favoriteDao.primary as RoomDatabase
                // Case 4 writes through favoriteDao's database with ContentActionFunction argument
                // 3. The else branch, which also catches 5 and above and negatives, uses userDao's
                // database with argument 2.
                performSuspending(
                    database,
                    false,
                    true,
                    ContentActionFunction(key, 3),
                )
                kotlin.Unit
            }
            else -> {
                val userDao = owner.userDao
                val database = userDao.target as RoomDatabase
                performSuspending(
                    database,
                    false,
                    true,
                    ContentActionFunction(key, 2),
                )
                kotlin.Unit
            }
        }
    }
}
