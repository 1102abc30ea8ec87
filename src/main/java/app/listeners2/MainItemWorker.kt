package app.listeners2

import android.content.Intent
import androidx.core.view.GravityCompat
import app.data.download.DownloadDao
import app.data.download.DownloadedItem
import app.download.cancelDownload
import app.download.deleteDownload
import app.download.enqueueDownload
import app.download.startQueueProcessing
import com.telsara.app.MainActivity
import com.telsara.app.ui.VodPlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/**
 * The downloads drawer's actions on one item, run by MainItemHandler on IO: mode 0 plays the
 * download offline in the VOD player, mode 1 deletes it, and the three-argument form (any other
 * mode) retries it through the download queue. The continuation argument is not used.
 */
class MainItemWorker(
    private val activity: MainActivity,
    private val item: DownloadedItem,
    private val dao: DownloadDao,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
    private val mode: Int
) {
    constructor(item: DownloadedItem, dao: DownloadDao, activity: MainActivity) :
        this(activity, item, dao, null, 2)

    suspend fun run() {
        when (mode) {
            0 -> {
                // The player finds the local files by content id, as from the Downloads screen.
                withContext(Dispatchers.Main) {
                    activity.drawerLayout.closeDrawer(GravityCompat.END)
                    activity.startActivity(
                        Intent(activity, VodPlayerActivity::class.java)
                            .putExtra("extra_offline", true)
                            .putExtra("extra_content_id", item.contentId)
                    )
                }
            }
            1 -> {
                // A running download is stopped before its files and row go; the freed slot is
                // then handed to the next queued item.
                cancelDownload(activity, item.contentId)
                deleteDownload(activity, item)
                dao.deleteByContentId(item.contentId)
                startQueueProcessing(activity)
            }
            else -> {
                // Back to QUEUED, then the queue starts it when a slot is free.
                enqueueDownload(activity, item)
            }
        }
    }
}
