package com.telsara.app.ui

import android.net.Uri
import android.util.Log
import android.view.InputEvent
import androidx.appcompat.app.AppCompatActivity
import com.telsara.app.providers.Episode
import com.telsara.app.providers.ProviderFactory
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.home.HomeFragment
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import app.data.download.DownloadedItemDaoImpl
import app.download.DownloadEnqueueJob
import events.PlaybackHolder
import flows.StateChangeCollector
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import spec.TaskSpec
import state.BoundsCollector
import state.CombinedFlow
import store.ValueStore
import tracking.ConditionTracker
import work.WorkScheduler

// Runs one of several suspendable jobs, chosen by [kind], on the three values it was given.
class ShortsCoroutineTask(val kind: Int, private var owner: Any?, private val argument: Any?, private val target: Any?) {

    /**
     * Normal paths return Unit, but kinds 1 and 2 return the Int from Log.e when loading fails.
     * Each kind casts the three values to its own types, so the wrong kind throws
     * ClassCastException.
     */
    suspend fun runTask(): Any? {
        when (kind) {
            0 -> {
                val episode = owner as Episode
                val playerActivity = argument as ShortsPlayerActivity
                val viewHolder = target as ShortsViewHolder
                try {
                    val provider = ProviderFactory.getShortsProvider()
                    provider.loadLinks(
                        episode.data,
                        false,
                        ShortsLinkCollector(playerActivity, 0),
                        ShortsLinkCollector(playerActivity, 1)
                    )
                    // Playback starts on the main thread only after loadLinks returns. An
                    // Exception from loading or from this step goes to the error action, also on
                    // the main thread.
                    withContext(Dispatchers.Main, ShortsPlaybackCoroutine(playerActivity, viewHolder))
                } catch (e: Exception) {
                    Log.e(playerActivity.tag, "Error loading episode stream", e)
                    withContext(Dispatchers.Main, ActionSuspendLambda(viewHolder, playerActivity, e, 2))
                }
            }
            1 -> {
                val fragment = owner as VodBrowseFragment
                val searchResponse = argument as SearchResponse
                val episodesRef = target as Ref.ObjectRef<List<Episode>>
                try {
                    val provider = fragment.provider
                    val response = provider.load(searchResponse.url)
                    // The ref is written only on success. After a failure it keeps whatever it
                    // held before.
                    episodesRef.element = response.episodes
                } catch (e: Exception) {
                    return Log.e("VodBrowseFragment", "Error loading shorts episodes", e)
                }
            }
            2 -> {
                val fragment = owner as HomeFragment
                val searchResponse = argument as SearchResponse
                val episodesRef = target as Ref.ObjectRef<List<Episode>>
                try {
                    val provider = fragment.requestQueue.value
                    val response = provider.load(searchResponse.url)
                    episodesRef.element = response.episodes
                } catch (e: Exception) {
                    return Log.e("HomeFragment", "Error loading shorts episodes", e)
                }
            }
            3 -> {
                val item = owner as DownloadedItem
                val wrapper = argument as DownloadedItemDaoImpl
                val activity = target as AppCompatActivity
                if (item.downloadState != DownloadStatus.PAUSED) {
                    // Any state other than PAUSED counts as running. Cancel the unique work first,
                    // for example "download_42" for content 42, then record PAUSED.
                    WorkScheduler.getInstance(activity)
                        .cancelUniqueWork("download_${item.contentId}")
                    wrapper.updateDownloadState(item.contentId, DownloadStatus.PAUSED)
                } else {
                    // QUEUED is recorded before the job starts. The new scope has no parent job,
                    // so the enqueue keeps running if the caller is cancelled.
                    wrapper.updateDownloadState(item.contentId, DownloadStatus.QUEUED)
                    CoroutineScope(Dispatchers.IO).launch(block = DownloadEnqueueJob(activity, item))
                }
            }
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
