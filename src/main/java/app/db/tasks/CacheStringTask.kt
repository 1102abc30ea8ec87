package app.db.tasks

import a9.j_2
import androidx.leanback.widget.d1_2
import androidx.room.RoomDatabase
import app.data.download.CategoryMenuState
import app.data.download.DownloadActionFunction
import i9.SuspendFunction2
import kotlinx.coroutines.CoroutineScope
import unnamed.ContentActionFunction
import y8.Continuation2

/**
 * One task type covers six key-based operations. caseIndex picks the DAO and the action, and every
 * branch uses the same key.
 */
class CacheStringTask(
    val owner: ContentRepository,
    val key: String,
    completion: Continuation2<*>?,
    // Selects which DAO operation runs for the key
    val caseIndex: Int,
) : j_2(2, completion),
    SuspendFunction2<Any?, Any?, Any?> {
    override fun create(value: Any?, completion: Continuation2<*>): Continuation2<*> {
        // Values above 4, and negative values, are copied as 5, so they run the userDao action
        // built with code 2.
        return when (caseIndex) {
            0 -> CacheStringTask(owner, key, completion, 0)
            1 -> CacheStringTask(owner, key, completion, 1)
            2 -> CacheStringTask(owner, key, completion, 2)
            3 -> CacheStringTask(owner, key, completion, 3)
            4 -> CacheStringTask(owner, key, completion, 4)
            else -> CacheStringTask(owner, key, completion, 5)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope
        val continuation = p2 as Continuation2<*>
        // The fresh copy keeps key and caseIndex and is bound to the given continuation.
        return (create(scope, continuation) as CacheStringTask).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                val clearDao = owner.clearDao
                clearDao.deleteByContentId(key, this)
            }
            1 -> {
                val favoriteDao = owner.favoriteDao
                val database = favoriteDao.primary as RoomDatabase
                // Cases 1 and 2 differ only in the last CategoryMenuState argument, 1 here and 0
                // below.
                d1_2.t(
                    database,
                    CategoryMenuState(favoriteDao, key, 1),
                    this,
                    true,
                    false,
                )
            }
            2 -> {
                val favoriteDao = owner.favoriteDao
                val database = favoriteDao.primary as RoomDatabase
                d1_2.t(
                    database,
                    CategoryMenuState(favoriteDao, key, 0),
                    this,
                    true,
                    false,
                )
            }
            3 -> {
                val userDao = owner.userDao
                val database = userDao.payload as RoomDatabase
                // Reduces the call's result to a Boolean, true whenever it is non-null.
                d1_2.t(
                    database,
                    DownloadActionFunction(3, userDao, key),
                    this,
                    true,
                    false,
                ) != null
            }
            4 -> {
                val favoriteDao = owner.favoriteDao
                val database = favoriteDao.primary as RoomDatabase
                // The last two flags are false then true, the reverse of cases 1 to 3.
                d1_2.t(
                    database,
                    ContentActionFunction(key, 3),
                    this,
                    false,
                    true,
                )
                // The call's return value is dropped, so this branch always yields Unit.
                kotlin.Unit
            }
            else -> {
                val userDao = owner.userDao
                val database = userDao.payload as RoomDatabase
                d1_2.t(
                    database,
                    ContentActionFunction(key, 2),
                    this,
                    false,
                    true,
                )
                kotlin.Unit
            }
        }
    }
}
