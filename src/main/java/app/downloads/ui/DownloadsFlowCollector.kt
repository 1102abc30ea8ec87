/*
 * Receives values from a Flow and, depending on useK, either shows unfinished downloads in a list
 * or forwards a Room query result. The three constructor fields change meaning with the mode.
 */
package app.downloads.ui

import android.view.View
import androidx.room.util.performSuspending
import androidx.recyclerview.widget.RecyclerView
import androidx.room.RoomDatabase
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import kotlinx.coroutines.flow.FlowCollector

class DownloadsFlowCollector(
    val emptyView: Any?,
    val recyclerView: Any?,
    val adapter: Any?,
    val useK: Int
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (useK) {
            0, 1 -> {
                @Suppress("UNCHECKED_CAST")
                val items = value as List<DownloadedItem>
                // Completed items are dropped, so a list holding only finished downloads also
                // shows the empty view.
                val queuedItems = items.filter { it.downloadState != DownloadStatus.COMPLETED }
                // When the list is empty, the adapter keeps its last submitted list, only hidden.
                if (queuedItems.isEmpty()) {
                    (emptyView as View).visibility = View.VISIBLE
                    (recyclerView as RecyclerView).visibility = View.GONE
                } else {
                    (emptyView as View).visibility = View.GONE
                    (recyclerView as RecyclerView).visibility = View.VISIBLE
                    (adapter as DownloadListAdapter).submitList(queuedItems.map { DownloadListItem.Item(it) })
                }
            }
            else -> {
                // In this mode emptyView is the downstream collector, recyclerView the
                // RoomDatabase and adapter the block passed to performSuspending; each emission
                // calls performSuspending again and emits its result downstream.
                @Suppress("UNCHECKED_CAST")
                val collector = emptyView as FlowCollector<Any?>
                // The emitted set itself is not used, only checked.
                value as Set<*>
                @Suppress("UNCHECKED_CAST")
                val result = performSuspending(
                    recyclerView as RoomDatabase,
                    true,
                    false,
                    adapter as (Any?) -> Any?
                )
                collector.emit(result)
            }
        }
    }
}
