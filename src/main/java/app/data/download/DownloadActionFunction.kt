package app.data.download

import android.os.Environment
import android.os.StatFs
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import android.text.format.Formatter
import com.telsara.app.model.Event
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.EventsFragment
import com.telsara.app.ui.ShortsEpisodesBottomSheet
import com.telsara.app.ui.ShortsPlayerActivity
import com.telsara.app.ui.ShortsCoroutineTask
import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet
import com.telsara.app.ui.home.HomeSection
import com.telsara.app.ui.home.HomeSectionAdapter
import com.telsara.app.data.local.db.Converters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * kind chooses the branch. first and second are fixed at construction, arg is supplied on each
 * call, and each branch casts all three to its own types.
 */
class DownloadActionFunction(val kind: Int, val first: Any?, val second: Any?) : (Any?) -> Any? {

    /**
     * Builds kind 0 for a state update; the dao is not stored.
     */
    constructor(dao: DownloadedItemDaoImpl, state: DownloadStatus, contentId: String?) : this(0, state, contentId)

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val arg0 = first as DownloadStatus
                val arg1 = second as String?
                val sql = "UPDATE downloaded_items SET downloadState = ? WHERE contentId = ?"
                val stmt = (arg as SQLiteConnection).prepare(sql)
                try {
                    // The state is written as the enum constant name, which is the text that the
                    // query literals such as 'COMPLETED' and 'QUEUED' compare against.
                    val _tmp: String? = arg0.name
                    if (_tmp == null) {
                        stmt.bindNull(1)
                    } else {
                        stmt.bindText(1, _tmp)
                    }
                    // A null id makes the WHERE clause compare against NULL, which never matches
                    // in SQL, so no row changes.
                    if (arg1 == null) {
                        stmt.bindNull(2)
                    } else {
                        stmt.bindText(2, arg1)
                    }
                    // A single step runs the UPDATE; matching zero rows is not reported.
                    stmt.step()
                } finally {
                    stmt.close()
                }
                Unit
            }
            1 -> {
                val dao = first as DownloadedItemDaoImpl
                val item = second as DownloadedItem
                dao.__insertionAdapterOfDownloadedItem.insert(arg as SQLiteConnection, item)
                Unit
            }
            2 -> {
                // The favorites DAO is ActivationCallback, whose data is its EntityAdapter (kind 1).
                val dao = first as ActivationCallback
                val favorite = second as Favorite
                (dao.data as EntityAdapter).insert(arg as SQLiteConnection, favorite)
                Unit
            }
            3 -> {
                // Favorite with the given content id, or null when there is none
                val contentId = second as String?
                val sql = "SELECT * FROM favorites WHERE contentId = ?"
                val stmt = (arg as SQLiteConnection).prepare(sql)
                try {
                    // As with the update, a null id matches no row, and the result is null.
                    if (contentId == null) {
                        stmt.bindNull(1)
                    } else {
                        stmt.bindText(1, contentId)
                    }
                    val _columnIndexOfContentId = getColumnIndexOrThrow(stmt, "contentId")
                    val _columnIndexOfTitle = getColumnIndexOrThrow(stmt, "title")
                    val _columnIndexOfPosterUrl = getColumnIndexOrThrow(stmt, "posterUrl")
                    val _columnIndexOfType = getColumnIndexOrThrow(stmt, "type")
                    val _columnIndexOfAddedTimestamp = getColumnIndexOrThrow(stmt, "addedTimestamp")
                    val _columnIndexOfProviderName = getColumnIndexOrThrow(stmt, "providerName")
                    val _result: Favorite?
                    if (stmt.step()) {
                        val _tmpContentId: String?
                        if (stmt.isNull(_columnIndexOfContentId)) {
                            _tmpContentId = null
                        } else {
                            _tmpContentId = stmt.getText(_columnIndexOfContentId)
                        }
                        val _tmpTitle: String?
                        if (stmt.isNull(_columnIndexOfTitle)) {
                            _tmpTitle = null
                        } else {
                            _tmpTitle = stmt.getText(_columnIndexOfTitle)
                        }
                        val _tmpPosterUrl: String?
                        if (stmt.isNull(_columnIndexOfPosterUrl)) {
                            _tmpPosterUrl = null
                        } else {
                            _tmpPosterUrl = stmt.getText(_columnIndexOfPosterUrl)
                        }
                        val _tmp: String?
                        if (stmt.isNull(_columnIndexOfType)) {
                            _tmp = null
                        } else {
                            _tmp = stmt.getText(_columnIndexOfType)
                        }
                        val _tmpType: TvType = Converters.toTvType(_tmp)
                        val _tmpAddedTimestamp: Long = stmt.getLong(_columnIndexOfAddedTimestamp)
                        val _tmpProviderName: String?
                        if (stmt.isNull(_columnIndexOfProviderName)) {
                            _tmpProviderName = null
                        } else {
                            _tmpProviderName = stmt.getText(_columnIndexOfProviderName)
                        }
                        // The arguments are positional and must stay in Favorite's constructor
                        // order.
                        _result = Favorite(
                            _tmpContentId!!,
                            _tmpTitle!!,
                            _tmpPosterUrl,
                            _tmpType,
                            _tmpAddedTimestamp,
                            _tmpProviderName!!
                        )
                    } else {
                        _result = null
                    }
                    _result
                } finally {
                    stmt.close()
                }
            }
            4 -> {
                // The watch-history DAO is ResourceHolder, whose secondary is its EntityAdapter
                // (kind 2).
                val dao = first as ResourceHolder
                val entry = second as WatchHistory
                (dao.secondary as EntityAdapter).insert(arg as SQLiteConnection, entry)
                Unit
            }
            5 -> {
                val fragment = first as EventsFragment
                val header = second as Event.LeagueHeader
                val selected = arg as String
                // Choosing the header's own league clears the selection
                fragment.selectedLeague = if (selected != header.league) selected else null
                // The filter is applied after the selection is set, so it sees the new value.
                fragment.updateDisplay()
                Unit
            }
            6 -> {
                val sheet = first as ShortsEpisodesBottomSheet
                val activity = second as ShortsPlayerActivity
                val index = arg as Int
                // Out-of-range indexes and the episode already showing are ignored, and the page
                // change is animated.
                if (index >= 0 && index < sheet.episodes.size && index != activity.currentIndex) {
                    activity.viewPager.setCurrentItem(index, true)
                }
                Unit
            }
            7 -> {
                val section = first as HomeSection
                val adapter = second as HomeSectionAdapter
                val response = arg as SearchResponse
                // A section's own click handler takes precedence over the adapter's shared one.
                val onItemClick = section.onItemClick
                if (onItemClick != null) {
                    onItemClick(response)
                } else {
                    adapter.onItemClick(response)
                }
                Unit
            }
            8 -> {
                val sheet = first as DownloadOptionsBottomSheet
                val view = second as TextView?
                sheet.updateEstimatedSize(view!!)
                Unit
            }
            9 -> {
                // Storage summary: app usage as progress, other used space as secondary progress
                val view = first as TextView
                val bar = second as ProgressBar
                val appBytes = arg as Long?
                var totalBytes = 1L
                try {
                    val fs = StatFs(Environment.getDataDirectory().path)
                    totalBytes = fs.blockCountLong * fs.blockSizeLong
                } catch (e: Exception) {
                }
                // If StatFs fails here, free space stays 0 and all space counts as used.
                var freeBytes = 0L
                try {
                    val fs = StatFs(Environment.getDataDirectory().path)
                    freeBytes = fs.availableBlocksLong * fs.blockSizeLong
                } catch (e: Exception) {
                }
                val usedBytes = totalBytes - freeBytes
                // appBytes must be non-null, or this throws NullPointerException.
                val remainder = usedBytes - appBytes!!
                // Other usage is clamped at 0 when the app bytes exceed the measured used space.
                val otherBytes = if (remainder >= 0L) remainder else 0L
                view.text = Formatter.formatFileSize(view.context, freeBytes) + " free \u2022 " + Formatter.formatFileSize(view.context, appBytes) + " used by OzTV"
                // Multiplying before dividing keeps integer precision: 3200000000 app bytes of
                // 64000000000 total gives 5, where dividing first would give 0.
                val appPercent = (appBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
                val otherPercent = (otherBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
                bar.progress = appPercent
                // Secondary progress is cumulative, so it covers the app share plus other usage:
                // app 5 and other 40 give 45.
                bar.secondaryProgress = (otherPercent + appPercent).coerceIn(0, 100)
                Unit
            }
            else -> {
                val activity = first as AppCompatActivity
                val dao = second as DownloadedItemDaoImpl
                val item = arg as DownloadedItem
                // The task runs on Dispatchers.IO in the activity's lifecycleScope, so it is
                // cancelled when the activity is destroyed.
                activity.lifecycleScope.launch(Dispatchers.IO) { ShortsCoroutineTask(3, item, dao, activity).runTask() }
                Unit
            }
        }
    }
}
