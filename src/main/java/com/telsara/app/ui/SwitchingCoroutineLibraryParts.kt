package com.telsara.app.ui

import android.app.Activity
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
