/*
 * Dispatches a suspendable job picked by kind, reading owner, argument and target as different
 * types for each kind. Kind 0 loads playable links for a short episode through the shorts
 * provider, feeds subtitles and links to two collectors bound to the player activity, then
 * switches to the main thread to start playback or report the failure. Kinds 1 and 2 load a search
 * result's episodes through a provider and hand them back through a shared reference that the
 * caller reads after the job. Kind 3 toggles a download between paused and queued.
 */
package com.telsara.app.ui

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.telsara.app.providers.Episode
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.ProviderFactory
import com.telsara.app.providers.SubtitleFile
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.home.HomeFragment
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import app.data.download.DownloadedItemDaoImpl
import app.download.DownloadEnqueueJob
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.work.WorkManager

// Runs one of several suspendable jobs, chosen by [kind], on the three values it was given.
class ShortsCoroutineTask(val kind: Int, private var owner: Any?, private val argument: Any?, private val target: Any?) {

    /**
     * Every path returns Unit, including unknown kinds. The only exception is a load failure in
     * kinds 1 and 2, which returns the Int that Log.e gives back.
     */
    suspend fun runTask(): Any? {
        when (kind) {
            0 -> {
                // These casts run outside the try block, so passing values of the wrong type
                // throws ClassCastException to the caller instead of being logged.
                val episode = owner as Episode
                val playerActivity = argument as ShortsPlayerActivity
                // ShortsPlayerActivity.loadEpisode passes no holder: its pages have no spinner.
                val viewHolder = target as ShortsViewHolder?
                try {
                    val provider = ProviderFactory.getShortsProvider()
                    // The collector built with kind 0 receives subtitles and the one built with
                    // kind 1 receives extractor links. loadLinks has to return before playback is
                    // handed to the main thread.
                    provider.loadLinks(
                        episode.data,
                        false,
                        ShortsLinkCollector(playerActivity, 0) as (SubtitleFile) -> Unit,
                        ShortsLinkCollector(playerActivity, 1) as (ExtractorLink) -> Unit
                    )
                    withContext(Dispatchers.Main, ShortsPlaybackCoroutine(playerActivity, viewHolder))
                } catch (e: Exception) {
                    Log.e(playerActivity.logTag, "Error loading episode stream", e)
                    // Any exception from the provider lookup or from loading goes to the
                    // main-thread handler with kind 2, together with the holder, which may be
                    // null.
                    withContext(Dispatchers.Main, ActionSuspendLambda(viewHolder, playerActivity, e, null, 2))
                }
            }
            1 -> {
                val fragment = owner as VodBrowseFragment
                val searchResponse = argument as SearchResponse
                val episodesRef = target as Ref.ObjectRef<List<Episode>>
                try {
                    val provider = fragment.provider
                    // Either !! turns a missing provider or a null load result into an exception
                    // that the catch logs, and episodesRef keeps its previous element.
                    val response = provider!!.load(searchResponse.url)!!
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
                    // Unlike kind 1, the provider comes from the fragment's requestQueue value,
                    // and a null load result again ends in the catch.
                    val provider = fragment.requestQueue.value
                    val response = provider.load(searchResponse.url)!!
                    episodesRef.element = response.episodes
                } catch (e: Exception) {
                    return Log.e("HomeFragment", "Error loading shorts episodes", e)
                }
            }
            3 -> {
                val item = owner as DownloadedItem
                val wrapper = argument as DownloadedItemDaoImpl
                val activity = target as AppCompatActivity
                // Any state other than PAUSED counts as active. Its unique work, named download_
                // followed by the content id, is cancelled before PAUSED is stored.
                if (item.downloadState != DownloadStatus.PAUSED) {
                    WorkManager.getInstance(activity)
                        .cancelUniqueWork("download_${item.contentId}")
                    wrapper.updateDownloadState(item.contentId, DownloadStatus.PAUSED)
                } else {
                    wrapper.updateDownloadState(item.contentId, DownloadStatus.QUEUED)
                    // The state is set to QUEUED first. The enqueue then runs on a new IO scope
                    // not tied to the caller, so runTask returns without waiting for it.
                    CoroutineScope(Dispatchers.IO).launch(block = DownloadEnqueueJob(activity, item))
                }
            }
            // Kinds 4 to 8 ran library code (ad measurement registration, the worker's missing
            // foreground info, a value store read, a deferred completion and WorkManager's
            // constraint tracking); they stand in ShortsCoroutineTaskLibraryParts.kt, outside the
            // build.
        }
        return Unit
    }
}
