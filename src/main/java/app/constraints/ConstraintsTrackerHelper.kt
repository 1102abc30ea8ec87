/*
 * Starts a ShortsCoroutineTask for one tracker and range on a new scope, and returns that scope's
 * job so the caller can stop the tracking.
 */
package app.constraints

import app.delegate.RangeSpec
import app.live.ConstraintsTracker
import app.work.LoggerProvider
import com.telsara.app.ui.ShortsCoroutineTask
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ConstraintsTrackerHelper {
    val TAG: String = LoggerProvider.tagWithPrefix("WorkConstraintsTracker")

    fun launchTracking(
        tracker: ConstraintsTracker,
        range: RangeSpec,
        dispatcher: CoroutineDispatcher,
        listener: DownloadGroup
    ): CompletableJob {
        // This Job is the parent of the launched task and has no outer parent. Cancelling the
        // returned job cancels the task, so the caller owns its lifetime.
        val job = Job()
        val scope = CoroutineScope(dispatcher + job)
        scope.launch {
            ShortsCoroutineTask(tracker, range, listener, null, 8).run()
        }
        return job
    }
}
