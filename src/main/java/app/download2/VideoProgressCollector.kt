/*
 * For each percent received until the channel closes, this writes the value in a Room write
 * transaction and publishes it as worker progress under phase "video". It then refreshes a
 * progress notification that shows the item's display title. Each update finishes before the next
 * value is taken from the channel.
 */
package app.download2

import androidx.room.util.performSuspending
import androidx.work.workDataOf
import app.data.download.DownloadPercentUpdate
import app.data.download.DownloadedItem
import app.data.download.DownloadedItemDaoImpl
import app.download.showProgressNotification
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
        for (percent in channel) {
            performSuspending(
                dispatcher.__db,
                false,
                true,
                DownloadPercentUpdate(percent, 0, videoName)
            )
            worker.setProgressAsync(workDataOf("phase" to "video", "progress" to percent))
            // runCatching swallows notification failures, so they never end the loop or block
            // later database and worker updates.
            runCatching {
                showProgressNotification(
                    worker.applicationContext,
                    videoName,
                    info.displayTitle,
                    "Downloading",
                    percent
                )
            }
        }
    }
}
