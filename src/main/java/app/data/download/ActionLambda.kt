/*
 * Bundles several unrelated callbacks into one function object: kind picks the branch, primary and
 * secondary are fixed when the object is built, and t is supplied on each invoke. Kinds 0 to 4
 * treat t as a SQLiteConnection and update, insert or read rows through the download, favorite and
 * watch-history DAOs. Kinds 5 to 9 react to UI events on fragments, sheets, adapters and views.
 * Any other kind starts a background coroutine. Each branch casts its inputs without checks, so a
 * kind paired with the wrong objects fails with ClassCastException, and only kind 3 returns
 * something other than Unit.
 */
package app.data.download

import android.os.Environment
import android.os.StatFs
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import app.data.Converters
import app.util.SizeFormatter
import com.telsara.app.model.Event
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.EventsFragment
import com.telsara.app.ui.ShortsEpisodesBottomSheet
import com.telsara.app.ui.ShortsPlayerActivity
import com.telsara.app.ui.SuspendTaskLambda
import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet
import com.telsara.app.ui.home.RowItemAdapter
import com.telsara.app.ui.home.SectionAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import t1.y_2

/**
 * The caller must pair each kind with matching objects; for example, kind 6 needs a
 * ShortsEpisodesBottomSheet as primary and a ShortsPlayerActivity as secondary.
 */
class ActionLambda(val kind: Int, val primary: Any?, val secondary: Any?) : (Any?) -> Any? {

    /**
     * Builds the kind-0 state update, with state as primary and contentId as secondary to match
     * that branch's casts.
     */
    constructor(dao: DownloadDao, state: DownloadState, contentId: String?) : this(0, state, contentId)

    override fun invoke(t: Any?): Any? = when (kind) {
        0 -> {
            val state = primary as DownloadState
            val contentId = secondary as String?
            val _sql = "UPDATE downloaded_items SET downloadState = ? WHERE contentId = ?"
            // The statement is closed in the finally block, so it is released even when binding or
            // step throws.
            val _stmt = (t as SQLiteConnection).prepare(_sql)
            try {
                var _argIndex = 1
                // The state is stored as its name, so the literal states that DispatchLambda
                // filters on, such as 'COMPLETED' and 'QUEUED', must match these names exactly.
                val _tmpStateName: String? = state.name
                if (_tmpStateName == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpStateName)
                }
                // Bind indices are 1-based and follow the placeholder order. A null contentId
                // binds NULL, and contentId = NULL matches no row in SQL.
                _argIndex = 2
                if (contentId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, contentId)
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
            Unit
        }
        1 -> {
            val dao = primary as DownloadDao
            val item = secondary as DownloadItem
            // Kinds 1, 2 and 4 share this shape: the DAO's insertAdapter writes the captured
            // entity through the connection passed as t.
            dao.insertAdapter.insert(t as SQLiteConnection, item)
            Unit
        }
        2 -> {
            val dao = primary as FavoriteDao
            val favorite = secondary as Favorite
            (dao.insertAdapter as InsertAdapter).insert(t as SQLiteConnection, favorite)
            Unit
        }
        3 -> {
            // Returns the favorite from the first matching row, or null when none match; any
            // further rows are not read.
            val contentId = secondary as String?
            val _sql = "SELECT * FROM favorites WHERE contentId = ?"
            val _stmt = (t as SQLiteConnection).prepare(_sql)
            try {
                if (contentId == null) {
                    _stmt.bindNull(1)
                } else {
                    _stmt.bindText(1, contentId)
                }
                val _columnIndexOfContentId = getColumnIndexOrThrow(_stmt, "contentId")
                val _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfPosterUrl = getColumnIndexOrThrow(_stmt, "posterUrl")
                val _columnIndexOfType = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfAddedTimestamp = getColumnIndexOrThrow(_stmt, "addedTimestamp")
                val _columnIndexOfProviderName = getColumnIndexOrThrow(_stmt, "providerName")
                val _result: Favorite?
                if (_stmt.step()) {
                    val _tmpContentId: String? =
                        if (_stmt.isNull(_columnIndexOfContentId)) null else _stmt.getText(_columnIndexOfContentId)
                    val _tmpTitle: String? =
                        if (_stmt.isNull(_columnIndexOfTitle)) null else _stmt.getText(_columnIndexOfTitle)
                    val _tmpPosterUrl: String? =
                        if (_stmt.isNull(_columnIndexOfPosterUrl)) null else _stmt.getText(_columnIndexOfPosterUrl)
                    val _tmpTypeValue: String? =
                        if (_stmt.isNull(_columnIndexOfType)) null else _stmt.getText(_columnIndexOfType)
                    val _tmpType = Converters.toTvType(_tmpTypeValue)
                    val _tmpAddedTimestamp: Long = _stmt.getLong(_columnIndexOfAddedTimestamp)
                    val _tmpProviderName: String? =
                        if (_stmt.isNull(_columnIndexOfProviderName)) null else _stmt.getText(_columnIndexOfProviderName)
                    _result = Favorite(_tmpContentId, _tmpTitle, _tmpPosterUrl, _tmpType, _tmpAddedTimestamp, _tmpProviderName)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        4 -> {
            val dao = primary as WatchHistoryDao
            val item = secondary as WatchHistoryItem
            (dao.insertAdapter as InsertAdapter).insert(t as SQLiteConnection, item)
            Unit
        }
        5 -> {
            val fragment = primary as EventsFragment
            val header = secondary as Event.LeagueHeader
            val league = t as String?
            // Picking the header's own league clears the selection
            fragment.selectedLeague = if (league != header.league) league else null
            // The selection is set before refreshEvents runs. With header league "A", a tap on "B"
            // stores "B", and a tap on "A" stores null.
            EventsFragment.refreshEvents(fragment)
            Unit
        }
        6 -> {
            val sheet = primary as ShortsEpisodesBottomSheet
            val activity = secondary as ShortsPlayerActivity
            val position = t as Int
            // With 8 episodes, only positions 0 to 7 pass the range test, and the index already
            // showing is skipped as well.
            if (position >= 0 && position < (sheet.episodes as Collection<*>).size && position != activity.currentIndex) {
                activity.viewPager.setCurrentItem(position, true)
            }
            Unit
        }
        7 -> {
            val adapter = primary as RowItemAdapter
            val section = secondary as SectionAdapter
            val item = t as SearchResponse
            // The adapter's own callback takes precedence, and the section's onItemClick is used
            // only when the adapter has none.
            val onItemClick = adapter.onItemClick
            if (onItemClick != null) {
                onItemClick.invoke(item)
            } else {
                section.onItemClick.invoke(item)
            }
            Unit
        }
        8 -> {
            val sheet = primary as DownloadOptionsBottomSheet
            val view = secondary as TextView?
            sheet.updateSummary(view!!)
            Unit
        }
        9 -> {
            val label = primary as TextView
            val bar = secondary as ProgressBar
            val usedBytes = t as Long?
            var totalBytes = 1L
            try {
                val fs = StatFs(Environment.getDataDirectory().path)
                totalBytes = fs.blockCountLong * fs.blockSizeLong
            } catch (e: Exception) {
                // keeps the default when storage stats are unavailable
            }
            // Read in its own try block, so a failure here keeps the total from the first block
            // and leaves free space at 0.
            var freeBytes = 0L
            try {
                val fs = StatFs(Environment.getDataDirectory().path)
                freeBytes = fs.availableBlocksLong * fs.blockSizeLong
            } catch (e: Exception) {
                // keeps the default when storage stats are unavailable
            }
            // usedBytes must be non-null. Space used by everything else is total minus free minus
            // this app's share, floored at 0 on the next line.
            val otherBytes = totalBytes - freeBytes - usedBytes!!
            val otherUsed = if (otherBytes >= 0L) otherBytes else 0L
            label.text = SizeFormatter.formatBytes(freeBytes) + " free \u2022 " + SizeFormatter.formatBytes(usedBytes) + " used by OzTV"
            // Primary progress is this app's share; secondary adds the space used by everything else
            val appPercent = y_2.x((usedBytes * 100 / totalBytes).toInt(), 0, 100)
            val otherPercent = y_2.x((otherUsed * 100 / totalBytes).toInt(), 0, 100)
            bar.progress = appPercent
            // The secondary value stacks both shares, so the example above passes 68 to y_2.x.
            bar.secondaryProgress = y_2.x(otherPercent + appPercent, 0, 100)
            Unit
        }
        else -> {
            val activity = primary as AppCompatActivity
            val dao = secondary as DownloadDao
            val item = t as DownloadItem
            // The task runs on Dispatchers.IO in the activity's lifecycleScope, so it is cancelled
            // when the activity is destroyed.
            activity.lifecycleScope.launch(Dispatchers.IO, block = SuspendTaskLambda(item, dao, activity, null, 5))
            Unit
        }
    }
}
