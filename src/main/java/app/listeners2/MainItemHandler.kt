/*
 * Callback for a downloaded item that runs MainItemWorker on an IO coroutine in the activity's
 * lifecycle scope, so the work is cancelled when the activity is destroyed. Modes 0 and 1 pass
 * their number on to the worker, and any other mode uses the worker's three-argument constructor.
 */
package app.listeners2

import androidx.lifecycle.lifecycleScope
import app.data.download.DownloadedItem
import app.data.download.DownloadDao
import com.telsara.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainItemHandler(
    private val activity: MainActivity,
    private val dao: DownloadDao,
    private val mode: Int
) : (DownloadedItem) -> Unit {
    override fun invoke(item: DownloadedItem) {
        when (mode) {
            0 -> {
                activity.lifecycleScope.launch(Dispatchers.IO) { MainItemWorker(activity, item, dao, null, 0).run() }
            }
            1 -> {
                activity.lifecycleScope.launch(Dispatchers.IO) { MainItemWorker(activity, item, dao, null, 1).run() }
            }
            else -> {
                activity.lifecycleScope.launch(Dispatchers.IO) { MainItemWorker(item, dao, activity).run() }
            }
        }
    }
}
