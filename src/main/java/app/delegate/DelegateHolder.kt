package app.delegate

import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.work.impl.Processor
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.utils.StopWorkRunnable
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import java.util.Collections

/**
 * What target and owner hold depends on kind; each method casts them to one constructor's types,
 * so calling it on a holder built another way throws ClassCastException. The library-only kinds
 * (WorkManager's tag DAO set-up, RecyclerView's bounds check, the ConstraintLayout solver row,
 * Glide's source generator callbacks, Play services measurement) stand in
 * DelegateHolderLibraryParts, out of the build.
 */
class DelegateHolder(val kind: Int, var target: Any?, var owner: Any?) {
    /**
     * The Boolean only selects this overload; owner and target reach the primary constructor in
     * swapped order.
     */
    constructor(kind: Int, owner: Any?, target: Any?, swapped: Boolean) : this(kind, target, owner)
    /**
     * Kind 6: both fields are the shared immutable empty list.
     */
    constructor() : this(6, Collections.EMPTY_LIST, Collections.EMPTY_LIST)
    constructor(processor: Processor, workTaskExecutor: TaskExecutor) : this(7, processor, workTaskExecutor)

    fun startWork(workSpecId: StartStopToken, reason: Int) {
        (owner as TaskExecutor).executeOnTaskThread(StopWorkRunnable(target as Processor, workSpecId, false, reason))
    }

    fun getTagsForWork(workSpecId: String?): ArrayList<String?> {
        val database: RoomDatabase = target as WorkDatabase_Impl
        val query = RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1)
        // A null id is bound with bindNull rather than bindString; parameter indices start at 1.
        if (workSpecId == null) query.bindNull(1) else query.bindString(1, workSpecId)
        database.assertNotSuspendingTransaction()

        val cursor = androidx.room.util.query(database, query, false, null)
        return try {
            val tags = ArrayList<String?>(cursor.count)
            while (cursor.moveToNext()) {
                tags.add(if (cursor.isNull(0)) null else cursor.getString(0))
            }
            tags
        } finally {
            cursor.close()
            query.release()
        }
    }
}
