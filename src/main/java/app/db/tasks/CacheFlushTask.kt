/*
 * Runs one of three read-only Room calls, chosen by caseIndex, each against a DAO taken from
 * owner, and returns whatever that call yields. Each case gets a database handle in its own way:
 * clearDao's __db field, userDao.target cast, or favoriteDao.primary cast. It then passes that
 * handle, with a DatabaseAction built from the same DAO, to performSuspending.
 */
package app.db.tasks

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import app.data.download.DatabaseAction
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class CacheFlushTask(
    val owner: ContentRepository,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    // Selects which DAO this task works on
    val caseIndex: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Only 0 and 1 are matched exactly; every other value, negatives included, falls to the
        // favoriteDao case.
        return when (caseIndex) {
            0 -> {
                val clearDao = owner.clearDao
                // The flags ask for a read-only connection and no transaction, and the same pair
                // is used in all three cases.
                performSuspending(
                    clearDao.__db,
                    true,
                    false,
                    DatabaseAction(1, clearDao),
                )
            }
            1 -> {
                val userDao = owner.userDao
                // Throws ClassCastException if target is not a RoomDatabase.
                val database = userDao.target as RoomDatabase
                performSuspending(
                    database,
                    true,
                    false,
                    DatabaseAction(2, userDao),
                )
            }
            else -> {
                val favoriteDao = owner.favoriteDao
                val database = favoriteDao.primary as RoomDatabase
                performSuspending(
                    database,
                    true,
                    false,
                    DatabaseAction(3, favoriteDao),
                )
            }
        }
    }
}
