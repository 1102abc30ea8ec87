/*
 * Deletes a download in the background: both position branches look up the download DAO and launch
 * DeleteDownloadJob with the item and its content id. The coroutine runs in the activity's
 * lifecycle scope, so it is cancelled when the activity is destroyed.
 */
package app.downloads

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.data.download.DownloadItem
import com.telsara.app.data.local.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadsRemoveAction(
    private val activity: AppCompatActivity,
    private val position: Int
) : (Any?) -> Unit {

    override fun invoke(item: Any?) {
        when (position) {
            0 -> {
                val item0 = item as DownloadItem
                val contentId = item0.contentId
                // The database handle is fetched on the calling thread before the IO coroutine
                // starts.
                val dao = AppDatabase.getDatabase(activity).downloadDao()

                activity.lifecycleScope.launch(Dispatchers.IO) {
                    DeleteDownloadJob(
                        activity, contentId, item0, dao
                    )
                }
            }
            else -> {
                // Performs exactly the same steps as the first branch.
                val item0 = item as DownloadItem
                val contentId = item0.contentId
                val dao = AppDatabase.getDatabase(activity).downloadDao()

                activity.lifecycleScope.launch(Dispatchers.IO) {
                    DeleteDownloadJob(
                        activity, contentId, item0, dao
                    )
                }
            }
        }
    }

}
