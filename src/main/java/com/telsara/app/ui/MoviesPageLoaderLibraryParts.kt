package com.telsara.app.ui

import android.app.Activity
import android.net.Uri
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import logging.Logger
import manager.ListenerRegistration
import manager.ManagerHolder
import manager.UnregisterCallback
import playback.PlaybackHolder
import state.Met
import state.NotMet
import sync.DbSyncTask
import tracker.TAG
import windowlayout.DistinctWindowLayoutFlow
import windowlayout.WindowLayoutObserver

/**
 * The kinds of [MoviesPageLoader] that are library code: 1 collects a window layout flow
 * (androidx.window internals), 5 and 6 hand a URI to a playback delegate and run a sync task
 * (obfuscated library packages), 10 is WorkManager's constraint tracking (a callbackFlow body
 * that ShortsCoroutineTask's constraint case builds). They use package-private library members,
 * so they stay out of the build.
 */
class MoviesPageLoaderLibraryParts(
    var target: Any?,
    val argument: Any?,
    val kind: Int,
) : suspend (Any?) -> Any? {

    override suspend fun invoke(scope: Any?): Any? {
        when (kind) {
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
            10 -> {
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
        return Unit
    }
}
