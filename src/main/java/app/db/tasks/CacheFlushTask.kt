package app.db.tasks

import a9.j_2
import androidx.leanback.widget.d1_2
import androidx.room.RoomDatabase
import app.data.download.DatabaseAction
import i9.SuspendFunction2
import kotlinx.coroutines.CoroutineScope
import y8.Continuation2

/**
 * Runs one step against the DAO chosen by caseIndex. Each branch passes that DAO's own database
 * together with an action built on the same DAO.
 */
class CacheFlushTask(
    val owner: ContentRepository,
    completion: Continuation2<*>?,
    // Selects which DAO this task works on
    val caseIndex: Int,
) : j_2(2, completion),
    SuspendFunction2<Any?, Any?, Any?> {
    override fun create(value: Any?, completion: Continuation2<*>): Continuation2<*> {
        // Any caseIndex other than 0 or 1 is copied as 2, so a task built with 7 targets
        // favoriteDao.
        return when (caseIndex) {
            0 -> CacheFlushTask(owner, completion, 0)
            1 -> CacheFlushTask(owner, completion, 1)
            else -> CacheFlushTask(owner, completion, 2)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope
        val continuation = p2 as Continuation2<*>
        // Each call runs a fresh copy bound to the given continuation, not this instance. A p1
        // that is not a CoroutineScope fails the cast.
        return (create(scope, continuation) as CacheFlushTask).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                val clearDao = owner.clearDao
                d1_2.t(
                    clearDao.database,
                    DatabaseAction(1, clearDao),
                    this,
                    true,
                    false,
                )
            }
            1 -> {
                val userDao = owner.userDao
                // Throws ClassCastException if payload is not a RoomDatabase.
                val database = userDao.payload as RoomDatabase
                d1_2.t(
                    database,
                    DatabaseAction(2, userDao),
                    this,
                    true,
                    false,
                )
            }
            else -> {
                val favoriteDao = owner.favoriteDao
                val database = favoriteDao.primary as RoomDatabase
                d1_2.t(
                    database,
                    DatabaseAction(3, favoriteDao),
                    this,
                    true,
                    false,
                )
            }
        }
    }
}
