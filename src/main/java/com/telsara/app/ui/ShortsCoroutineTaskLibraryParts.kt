// Cases moved out of ShortsCoroutineTask.runTask (kept out of the build). Kinds 4 to 8 are bodies of
// library code that the decompiled app carried, not the app's own behaviour: the ad measurement
// manager's registerSource (4), CoroutineWorker's default getForegroundInfo (5), a value store read
// (6), completing a deferred with a block's result (7) and WorkManager's constraint tracking flow
// (8, called from ConstraintsTrackerHelper). They stay here as they were.
package com.telsara.app.ui

import android.net.Uri
import android.util.Log
import android.view.InputEvent
import com.telsara.app.providers.Episode
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.ProviderFactory
import com.telsara.app.providers.SubtitleFile
import events.PlaybackHolder
import flows.StateChangeCollector
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext
import spec.TaskSpec
import state.BoundsCollector
import state.CombinedFlow
import store.ValueStore
import tracking.ConditionTracker

internal object ShortsCoroutineTaskLibraryParts {
    suspend fun runTask(kind: Int, owner: Any?, argument: Any?, target: Any?): Any? {
        when (kind) {
            4 -> {
                val playbackHolder = owner as PlaybackHolder
                val callback = playbackHolder.resolver
                val intent = argument as Uri
                val extras = target as InputEvent
                callback.handle(intent, extras)
            }
            // The worker supplies no foreground information.
            5 -> throw IllegalStateException("Not implemented")
            6 -> {
                val resultRef = argument as Ref.ObjectRef<Any?>
                val source = target as ValueStore
                resultRef.element = source.read()
            }
            7 -> {
                val deferred = argument as CompletableDeferred<Any?>
                val function = target as suspend CoroutineScope.() -> Any?
                // Completes the deferred with the block's value or with what it threw.
                val result = try {
                    Result.success(function(owner as CoroutineScope))
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                deferred.completeWith(result)
            }
            else -> {
                val channel = owner as ConditionTracker
                val collector = argument as TaskSpec
                val constraints = target as BoundsCollector
                val matching = channel.items.filter { it.matches(collector) }
                val matchingFlow = matching.map { callbackFlow(MoviesPageLoader(it, null, 10)) }
                // Consecutive equal combined values pass through once. collect suspends until the
                // combined flow completes, so runTask does not return before then.
                CombinedFlow(*matchingFlow.toTypedArray()).distinctUntilChanged().collect(StateChangeCollector(1, constraints, collector))
            }
        }
        return Unit
    }
}
