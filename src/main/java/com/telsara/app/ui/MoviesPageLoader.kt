package com.telsara.app.ui

import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.movies.MovieDetailsFragment
import com.telsara.app.ui.movies.MoviesFragment
import app.download.cancelDownload
import app.download.deleteDownload
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import app.data.download.DownloadedItem
import app.data.download.WatchHistory
import app.db.tasks.CacheStringTask
import app.db.tasks.removeFavorite
import app.listeners2.MainStartupCoroutine
import app.channels.ConfigManager
import app.channels.FavoriteStore
import app.downloads.ui.DownloadsViewModel
import vod.TabItem
import java.util.LinkedHashMap

// Suspend block shared by several screens; kind selects which body runs.
// Kinds 9 and above take their coroutine scope as the invoke argument. The library kinds (1, a
// window layout flow; 5 and 6, a playback and a sync hand-off; 10, WorkManager's constraint
// tracking) stand in MoviesPageLoaderLibraryParts, out of the build.
class MoviesPageLoader(
    var target: Any?,
    val argument: Any?,
    val kind: Int,
) : suspend (Any?) -> Any? {

    /**
     * Kinds 9 and above read only argument and the invoke argument, so target can stay null for
     * them.
     */
    constructor(argument: Any?, kind: Int) : this(null, argument, kind)

    override suspend fun invoke(scope: Any?): Any? {
        when(kind) {
            0 -> {
                // Handling favorites
                val fragment: FavoritesFragment = target as FavoritesFragment
                val item: SearchResponse? = argument as SearchResponse?
                val ctx = fragment.context ?: return Unit
                // Live items are keyed by a numeric stream id parsed from the url; a non-numeric
                // url removes nothing.
                if (item!!.type == TvType.Live) {
                    val streamId = item.url.toIntOrNull()
                    if (streamId != null) {
                        FavoriteStore.removeFavorite(ctx, streamId)
                    }
                } else {
                    val repo = fragment.repository
                    repo.removeFavorite(item.url)
                }
                // The list refresh runs on the main thread only after the removal has finished.
                withContext(Dispatchers.Main) { FavoritesRemovalCoroutine(0, fragment).execute() }
                return Unit
            }
            2 -> {
                val fragment: DownloadsViewModel = (target as DownloadsViewModel)
                val item: DownloadedItem? = (argument as DownloadedItem?)

                // The running download is cancelled before its data is deleted and its record is
                // removed on the IO dispatcher.
                cancelDownload(fragment.getApplication(), item!!.contentId)
                deleteDownload(fragment.getApplication(), item)

                withContext(Dispatchers.IO) { fragment.repository.downloadDao.deleteByContentId(item.contentId) }
                return Unit
            }
            3 -> {
                val fragment = target as MovieDetailsFragment
                val repository = fragment.repository
                // The content id whose watch_history rows are read (CacheStringTask kind 2).
                val title = argument as String

                val history = withContext(Dispatchers.IO, CacheStringTask(repository, title, null, 2)) as List<WatchHistory>
                // Later entries for the same (season, episode) replace earlier ones, and the map
                // keeps first-insertion order.
                val historyMap = LinkedHashMap<Pair<Int, Int>, WatchHistory>()
                for (entry in history) {
                    historyMap[Pair(entry.season, entry.episode)] = entry
                }

                // The episode list is refiltered, so its rows show the new progress.
                withContext(Dispatchers.Main) {
                    fragment.watchHistoryMap = historyMap
                    fragment.filterEpisodes()
                }
                return Unit
            }
            4 -> {
                // One page of a MoviesFragment tab, as MoviesFragment loads it: LoadMoviesCoroutine
                // fetches the page that fragment.page names and posts the result or the failure
                // on the main thread.
                val fragment = target as MoviesFragment
                val tab = argument as TabItem
                LoadMoviesCoroutine(fragment, tab.channelId, tab.type, fragment.view?.findViewById(R.id.error_state_view))
                    .invoke(scope as CoroutineScope)
                return Unit
            }
            7 -> {
                val callback = target as suspend (Any?) -> Any?
                return callback(argument)
            }
            8 -> {
                val callback = target as suspend (Any?) -> Any?
                val holder = argument as Ref.ObjectRef<*>
                // The callback receives whatever element the ref holds when this block runs.
                return callback(holder.element)
            }
            9 -> {
                val activity: MainActivity = argument as MainActivity
                val coroutineScope: CoroutineScope = scope as CoroutineScope
                // isActive is checked only between checks, so one check already running finishes
                // before the loop stops.
                while (coroutineScope.isActive) {
                    try {
                        val changed = ConfigManager.checkForChanges(activity)
                        if (changed) {
                            withContext(Dispatchers.Main) { MainStartupCoroutine(activity, 5).run(this) }
                        }
                    } catch (e: Exception) {
                        // Ignored; the check is retried after the delay
                    }
                    // Waits 7,200,000 ms (2 hours) between checks; delay is cancellable, so
                    // cancelling the scope ends the wait rather than waiting out the full period.
                    delay(7200000L)
                }
                return Unit
            }
        }
        // Kinds 1, 5, 6 and 10 are library code and stand in MoviesPageLoaderLibraryParts.
        return Unit
    }

}
