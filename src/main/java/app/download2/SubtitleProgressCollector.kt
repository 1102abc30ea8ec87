/*
 * Reads percent values from the channel until it is closed. Each value is stored in this
 * subtitle's slot of the shared progress list. All slots are then averaged, and the average is
 * written through a Room write transaction and published as worker progress under phase
 * "subtitle".
 */
package app.download2

import androidx.room.util.performSuspending
import androidx.work.workDataOf
import app.data.download.DownloadPercentUpdate
import app.data.download.DownloadedItemDaoImpl
import com.telsara.app.worker.DownloadWorker
import kotlinx.coroutines.channels.Channel

class SubtitleProgressCollector(
    private val channel: Channel<Int>,
    private val progressList: MutableList<Int>,
    private val slotIndex: Int,
    private val slots: List<*>,
    private val dispatcher: DownloadedItemDaoImpl,
    private val subtitleName: String,
    private val worker: DownloadWorker,
) {
    suspend fun collect() {
        for (percent in channel) {
            progressList[slotIndex] = percent
            var sum = 0
            for (p in progressList) sum += p
            // Integer division by slots.size, not by the list's size; e.g. two slots at 100 and 50
            // give 75.
            val avg = sum / slots.size
            performSuspending(
                dispatcher.__db,
                false,
                true,
                DownloadPercentUpdate(avg, 1, subtitleName)
            )
            worker.setProgressAsync(workDataOf("phase" to "subtitle", "progress" to avg))
        }
    }
}
