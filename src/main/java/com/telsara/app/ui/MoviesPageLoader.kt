package com.telsara.app.ui

import android.app.Activity
import android.net.Uri
import com.telsara.app.MainActivity
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.movies.MovieDetailsFragment
import com.telsara.app.ui.movies.MoviesFragment
import app.download.StreamDownloader
import app.vod.CategoryTab
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import logging.Logger
import manager.ListenerRegistration
import manager.ManagerHolder
import manager.UnregisterCallback
import app.data.download.DownloadedItem
import app.data.download.WatchHistory
import playback.PlaybackHolder
import app.db.tasks.CacheStringTask
import app.db.tasks.StoreCoroutine
import app.listeners2.MainStartupCoroutine
import state.Met
import state.NotMet
import sync.DbSyncTask
import app.tasks.MainStartupTask
import tracker.TAG
import app.channels.ConfigManager
import app.channels.FavoriteStore
import app.downloads.ui.DownloadsViewModel
import windowlayout.DistinctWindowLayoutFlow
import windowlayout.WindowLayoutObserver
import java.util.LinkedHashMap

// Suspend block shared by several screens; kind selects which body runs.
// Kinds 9 and above take their coroutine scope as the invoke argument.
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
                        FavoriteStore.remove(ctx, streamId)
                    }
                } else {
                    val repo = fragment.repository
                    repo.removeFavorite(item.url)
                }
                // The list refresh runs on the main thread only after the removal has finished.
                withContext(Dispatchers.Main, FavoritesUiCoroutine(fragment, null, 0))
                return Unit
            }
            1 -> {
                val self: WindowLayoutObserver = target as WindowLayoutObserver
                val activity: Activity = argument as Activity
                val flow = flow(androidx.window.layout.d0_2(self.tracker, activity, null))
                val distinctFlow = DistinctWindowLayoutFlow(flow, self)
                val uniqueFlow = distinctFlow.distinctUntilChanged()
                // Suspends until the flow completes or the caller is cancelled.
                uniqueFlow.collect(ObserverLambda(1, self))
                return Unit
            }
            2 -> {
                val fragment: DownloadsViewModel = (target as DownloadsViewModel)
                val item: DownloadedItem? = (argument as DownloadedItem?)

                // The running download is cancelled before its data is deleted and its record is
                // removed on the IO dispatcher.
                StreamDownloader.cancel(fragment.getApplication(), item!!.contentId)
                StreamDownloader.delete(fragment.getApplication(), item)

                withContext(Dispatchers.IO, StoreCoroutine(fragment.repository, item, null, 0))
                return Unit
            }
            3 -> {
                val fragment = target as MovieDetailsFragment
                val repository = fragment.repository
                val title: String? = argument as String?

                val history = withContext(Dispatchers.IO, CacheStringTask(repository, title, null, 2)) as List<WatchHistory>
                // Later entries for the same (season, episode) replace earlier ones, and the map
                // keeps first-insertion order.
                val historyMap = LinkedHashMap<Pair<Int, Int>, WatchHistory>()
                for (entry in history) {
                    historyMap[Pair(entry.season, entry.episode)] = entry
                }

                withContext(Dispatchers.Main, MainStartupTask(fragment, historyMap, null, 8))
                return Unit
            }
            4 -> {
                val fragment = target as MoviesFragment

                try {
                    val currentProvider = fragment.provider
                    val tab = argument as CategoryTab
                    val filters = fragment.filters
                    val items = currentProvider.filterContent(
                        tab.category,
                        fragment.page,
                        fragment.cursor,
                        filters.sortBy,
                        filters.includeTmdb,
                        filters.availabilityFilters,
                        filters.minYear,
                        filters.maxYear,
                        tab.sourceLabel
                    )

                    withContext(Dispatchers.Main, MainStartupTask(fragment, items, null, 9))
                } catch (e: Exception) {
                    // Any failure from filterContent leads to a loading-state update instead of
                    // new items.
                    withContext(Dispatchers.Main, LoadingStateUpdater2(fragment, null, 3))
                }
                return Unit
            }
            5 -> {
                val holder: PlaybackHolder = target as PlaybackHolder
                val uri: Uri = argument as Uri

                holder.delegate.handle(uri)
                return Unit
            }
            6 -> {
                val onDone = argument as () -> Unit

                try {
                    val task: DbSyncTask = target as DbSyncTask
                    task.sync()
                } finally {
                    // onDone runs whether or not sync throws; any exception still propagates after
                    // it.
                    onDone()
                }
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
            else -> {
                val producerScope: ProducerScope<Any?> = scope as ProducerScope<Any?>
                val downloadManagerHolder: ManagerHolder = argument as ManagerHolder
                val downloadManagerListener = ListenerRegistration(downloadManagerHolder, producerScope)
                val tracker = downloadManagerHolder.tracker
                synchronized(tracker.lock) {
                    // A listener that is already registered sends nothing and does not restart
                    // tracking.
                    if (tracker.listeners.add(downloadManagerListener)) {
                        // The first listener reads the initial state and starts tracking
                        if (tracker.listeners.size == 1) {
                            tracker.state = tracker.readState()
                            Logger.get().debug(TAG, tracker.javaClass.simpleName + ": initial state = " + tracker.state)
                            tracker.startTracking()
                        }
                        // The current state is sent at once so a new collector has a value before
                        // any change arrives; trySend does not suspend while the lock is held.
                        val current = if (downloadManagerHolder.isConstrained(tracker.state)) NotMet(downloadManagerHolder.reason) else Met
                        producerScope.channel.trySend(current)
                    }
                }
                // Keeps the producer open until the channel is closed or cancelled, then
                // UnregisterCallback removes this listener.
                producerScope.awaitClose(UnregisterCallback(downloadManagerHolder, downloadManagerListener))
                return Unit
            }
        }
    }

}
