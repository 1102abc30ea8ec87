package com.telsara.app.ui

import android.app.Activity
import android.app.Application
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.movies.MovieDetailsFragment
import com.telsara.app.ui.movies.MoviesFragment
import app.data.download.WatchHistory
import app.db.tasks.CacheStringTask
import catalog.MovieCategory
import history.HistoryStore
import model.MediaEntry
import repository.SaveCoroutine
import results.ResultCoroutine
import viewmodel.MediaViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import android.net.Uri
import conditions.ConditionController
import conditions.ConditionListener
import conditions.ListenerRemoval
import conditionstate.ConditionBlocked
import conditionstate.ConditionSatisfied
import conditionstate.ConditionState
import foldable.FeatureFlow
import foldable.WindowLayoutObserver
import logging.LogSink
import measurement.MeasurementAdapter
import storage.PreferenceStore
import trackers.TrackerLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/**
 * The cases of [SwitchingCoroutine] that are library code: 2 collects window layout info
 * (androidx.window), 6 registers an ad measurement source, 7 runs a key-loading sync task and 11
 * (the old else) registers a WorkManager constraint listener. They run on obfuscated library types
 * that no file declares, so they stay out of the build; nothing in the app builds
 * SwitchingCoroutine with these cases.
 */
class SwitchingCoroutineLibraryParts(
    private val subject: Any?,
    private val payload: Any?,
    private val caseIndex: Int,
) : suspend (CoroutineScope) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (caseIndex) {
            2 -> {
                val observer = subject as WindowLayoutObserver
                val layoutFlow = flow(androidx.window.layout.d0_2(observer.tracker, payload as Activity, null))
                FeatureFlow(layoutFlow, observer).distinctUntilChanged().collect(ValueCollector(1, observer))
            }
            6 -> {
                (subject as MeasurementAdapter).api.register(payload as Uri)
            }
            7 -> {
                val onDone = payload as () -> Unit
                try {
                    PreferenceStore.loadKeys(subject as PreferenceStore)
                } finally {
                    // onDone runs even when loadKeys throws, and the exception still propagates.
                    onDone()
                }
            }
            // Cases 1, 3, 4 and 5 are not library code: they are app cases that no caller builds,
            // standing here because the classes they use (ResultCoroutine, StateUpdateCoroutine,
            // MovieCategory, MediaEntry, MediaViewModel, HistoryStore, SaveCoroutine,
            // VodPlayerActivity.prepareItems) are declared by no file. MoviesPageLoader kinds 3
            // and 4 are the current forms of cases 4 and 5.
            1 -> {
                val activity = subject as VodPlayerActivity
                val items = payload as List<*>
                try {
                    delay(350L)
                    // After the 350 ms pause, the activity may have finished; in that case no
                    // result is posted.
                    if (activity.isFinishing || activity.isDestroyed) {
                        return Unit
                    }
                    // The copy is taken under the list's own lock, so edits made while preparing
                    // do not affect this batch.
                    val snapshot = synchronized(items) { items.toList() }
                    val prepared = activity.prepareItems(snapshot)
                    withContext(Dispatchers.Main, ResultCoroutine(activity, prepared, 4))
                } catch (e: CancellationException) {
                    // cancellation ends the update quietly
                }
            }
            3 -> {
                val entry = payload as MediaEntry
                val viewModel = subject as MediaViewModel
                // The id and the entry are saved before the repository write runs on IO.
                HistoryStore.saveLastId(viewModel.getApplication<Application>(), entry.id)
                HistoryStore.save(viewModel.getApplication<Application>(), entry)
                val repository = viewModel.repository
                withContext(Dispatchers.IO, SaveCoroutine(repository, entry, 0))
            }
            4 -> {
                val fragment = subject as MovieDetailsFragment
                val repository = fragment.repository
                val entries = withContext(Dispatchers.IO, CacheStringTask(repository, payload as String, null, 2)) as List<WatchHistory>
                // Entries that share a season and episode pair collapse to one. For example, two
                // entries for (1, 3) leave only the later one in the map.
                val byEpisode = entries.associateBy { Pair(it.season, it.episode) }
                withContext(Dispatchers.Main, ResultCoroutine(fragment, byEpisode, 9))
            }
            5 -> {
                val fragment = subject as MoviesFragment
                try {
                    val provider = fragment.provider
                    val category = payload as MovieCategory
                    val filter = fragment.filter
                    val results = provider.filterContent(
                        category.id,
                        fragment.page,
                        fragment.pageSize,
                        filter.genre,
                        filter.year,
                        filter.country,
                        filter.language,
                        filter.sortBy,
                        category.type,
                    )
                    withContext(Dispatchers.Main, ResultCoroutine(fragment, results, 10))
                } catch (e: Exception) {
                    withContext(Dispatchers.Main, StateUpdateCoroutine(fragment, 3))
                }
            }
            else -> {
                // The scope must be the ProducerScope of a channel-backed flow builder; any other
                // scope fails this cast.
                val producer = scope as ProducerScope<ConditionState>
                val controller = payload as ConditionController
                val listener = ConditionListener(controller, producer)
                val tracker = controller.tracker
                synchronized(tracker.lock) {
                    // Only a newly added listener gets tracking started and an initial state sent.
                    // If add reports the listener already present, nothing is sent.
                    if (tracker.listeners.add(listener)) {
                        // the first listener starts tracking with a fresh state
                        if (tracker.listeners.size == 1) {
                            // The state is read before tracking starts and while the lock is held,
                            // so later listeners join with a state that is already set.
                            tracker.currentState = tracker.readState()
                            LogSink.get().debug(
                                TrackerLog.TAG,
                                tracker.javaClass.simpleName + ": initial state = " + tracker.currentState,
                            )
                            tracker.startTracking()
                        }
                        val state = if (controller.isConstrained(tracker.currentState)) {
                            ConditionBlocked(controller.reason)
                        } else {
                            ConditionSatisfied
                        }
                        // trySend never suspends, which is required because a suspension point is
                        // not allowed inside synchronized. If the channel is closed or full, this
                        // state is dropped.
                        producer.channel.trySend(state)
                    }
                }
                // This keeps the producer open until its collector cancels or closes it. Only then
                // does ListenerRemoval unregister this listener.
                producer.awaitClose(ListenerRemoval(controller, listener))
            }
        }
        return Unit
    }
}
