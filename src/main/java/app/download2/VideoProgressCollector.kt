package app.download2

import androidx.leanback.widget.d1_2
import app.data.download.DownloadPercentUpdate
import app.data.download.DownloadedItem
import app.data.download.DownloadedItemDaoImpl
import app.download.DownloadNotifications
import com.telsara.app.worker.DownloadWorker
import kotlinx.coroutines.channels.Channel

class VideoProgressCollector(
    private val channel: Channel<Int>,
    private val dispatcher: DownloadedItemDaoImpl,
    private val videoName: String,
    private val worker: DownloadWorker,
    private val info: DownloadedItem,
) {
    suspend fun collect() {
        // Runs until the channel is closed; each percent goes to the database, then worker
        // progress, then the notification.
        for (percent in channel) {
            d1_2.t(
                dispatcher.database,
                DownloadPercentUpdate(percent, 0, videoName),
                false,
                true
            )
            val progress = com.bumptech.glide.g_2(3)
            for ((key, value) in arrayOf("phase" to "video", "progress" to percent)) {
                progress.b(value, key)
            }
            worker.setProgressAsync(progress.a())
            // A failing notification is swallowed so it never ends the loop or undoes the database
            // and worker updates above.
            runCatching {
                DownloadNotifications.showProgressNotification(
                    worker.applicationContext,
                    videoName,
                    info.displayTitle(),
                    "Downloading",
                    percent
                )
            }
        }
    }
}
