/*
 * Runs one of several coroutine bodies, chosen by an integer case, on arguments stored in three
 * untyped slots. run casts the slots to the types the case needs and calls a private method. Most
 * of these methods do provider, file or database work on the caller's dispatcher, then pass UI
 * work to a task object run with withContext(Dispatchers.Main). Two cases put their result in a
 * Ref.ObjectRef that the caller reads afterwards. The fallback case completes a
 * CompletableDeferred with the outcome of a block.
 */
package com.telsara.app.ui

import com.telsara.app.providers.SubtitleFile
import android.app.ProgressDialog
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.work.WorkManager
import com.telsara.app.providers.Episode
import com.telsara.app.providers.LoadResponse
import com.telsara.app.providers.MainAPI
import com.telsara.app.providers.ProviderFactory
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.home.HomeFragment
import app.download.DownloadEnqueueJob
import app.data.download.DownloadDao
import app.data.download.DownloadedItem
import app.data.download.DownloadStatus
import utils.PremiumStatusSync
import app.playlist.SubtitleDecoder
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one of several suspend tasks, selected by [caseIndex], on the arguments it was built with.
 */
class SuspendTaskLambda(
    private val caseIndex: Int,
    private var firstArg: Any?,
    private var secondArg: Any?,
    private var thirdArg: Any?
) {

    /**
     * Returns what the chosen method returns. The scope is used only by the fallback case, where
     * it becomes the block's receiver.
     */
    suspend fun run(scope: CoroutineScope): Any? {
        // Each case casts the three arguments to fixed types, so an instance built with mismatched
        // arguments fails with ClassCastException.
        return when (caseIndex) {
            0 -> runProviderSetup(
                firstArg as Context,
                secondArg as ProgressDialog,
                thirdArg as PremiumFragment
            )
            1 -> runEpisodeStream(
                firstArg as Episode,
                secondArg as ShortsPlayerActivity,
                thirdArg as ShortsViewHolder
            )
            2 -> runVodEpisodes(
                firstArg as VodBrowseFragment,
                secondArg as SearchResponse,
                @Suppress("UNCHECKED_CAST")
                (thirdArg as Ref.ObjectRef<List<Episode>>)
            )
            3 -> runVodSubtitles(
                firstArg as VodPlayerActivity,
                secondArg as SubtitleFile?,
                thirdArg as String?
            )
            4 -> runHomeEpisodes(
                firstArg as HomeFragment,
                secondArg as SearchResponse,
                @Suppress("UNCHECKED_CAST")
                (thirdArg as Ref.ObjectRef<List<Episode>>)
            )
            5 -> runDownloadToggle(
                firstArg as DownloadedItem,
                secondArg as DownloadDao,
                thirdArg as AppCompatActivity
            )
            // Cases 6, 7, 8 and 10 were library code; they are in SuspendTaskLambdaLibraryParts.kt.
            else -> runDeferred(
                scope,
                secondArg as CompletableDeferred<Any?>,
                thirdArg as suspend CoroutineScope.() -> Any?
            )
        }
    }

    /**
     * Refreshes premium status, then runs UiUpdateTask case 2 on the main thread with the progress
     * dialog, whether or not the sync threw.
     */
    private suspend fun runProviderSetup(
        applicationContext: Context,
        progressDialog: ProgressDialog,
        fragment: PremiumFragment
    ) {
        try {
            PremiumStatusSync.sync(applicationContext)
        } catch (e: Exception) {
            // Ignored: the main-thread update below runs either way
        }

        withContext(Dispatchers.Main, UiUpdateTask(progressDialog, applicationContext, fragment, null, 2))
    }

    private suspend fun runEpisodeStream(
        episode: Episode,
        activity: ShortsPlayerActivity,
        resolved: ShortsViewHolder
    ) {
        try {
            // Link results from the first callback go to ShortsLinkCollector case 0 and from the
            // second to case 1. ShortsPlaybackCoroutine runs only after loadLinks returns.
            ProviderFactory.getShortsProvider()
                .loadLinks(
                    episode.data,
                    false,
                    { ShortsLinkCollector(activity, 0).invoke(it) },
                    { ShortsLinkCollector(activity, 1).invoke(it) }
                )
            withContext(Dispatchers.Main, ShortsPlaybackCoroutine(activity, resolved))
        } catch (e: Exception) {
            // Failures from loading and from the playback step both end here: they are logged
            // under the activity's tag, then handed with the view holder to ActionSuspendLambda
            // case 2 on the main thread.
            Log.e(activity.tag, "Error loading episode stream", e)
            withContext(Dispatchers.Main, ActionSuspendLambda(resolved, activity, e, null, 2))
        }
    }

    /**
     * Stores the series' episodes in the holder for the caller to read. On failure the holder
     * keeps its earlier value. A null provider fails the assertion, and the catch logs the result.
     */
    private suspend fun runVodEpisodes(
        fragment: VodBrowseFragment,
        series: SearchResponse,
        episodesHolder: Ref.ObjectRef<List<Episode>>
    ): Any {
        return try {
            val provider = fragment.provider
            // A load result of another type throws ClassCastException, which the catch logs the
            // same way.
            val loaded = provider!!.load(series.url) as LoadResponse
            episodesHolder.element = loaded.episodes
        } catch (e: Exception) {
            Log.e("VodBrowseFragment", "Error loading shorts episodes", e)
        }
    }

    private suspend fun runVodSubtitles(
        activity: VodPlayerActivity,
        selectedTrack: SubtitleFile?,
        translateLang: String?
    ) {
        try {
            // A cancellation during this wait surfaces as CancellationException, which the catch
            // below does not log.
            delay(200L)

            // Stops once the screen is going away, so no files are written and nothing is applied.
            if (activity.isFinishing || activity.isDestroyed) return

            var trackUrl = selectedTrack?.url
            // With no selected track, the URL falls back to the one saved under this language in
            // "telsara_prefs", else the empty string.
            if (trackUrl == null) {
                trackUrl = ""
                if (translateLang != null) {
                    val sharedPreferences = activity.applicationContext
                        .getSharedPreferences("telsara_prefs", 0)
                    val saved = sharedPreferences.getString("vod_ext_sub_url_$translateLang", "")
                    if (saved != null) {
                        trackUrl = saved
                    }
                }
            }

            // A blank URL means there is no source, so nothing is cached or applied.
            if (trackUrl.isBlank()) return

            // Keys the cache by language when one is given, otherwise by the URL's hash: a
            // hashCode of -42 gives "42". Math.abs(Int.MIN_VALUE) stays negative, giving
            // "-2147483648".
            val langKey = translateLang ?: Math.abs(trackUrl.hashCode()).toString()
            val isWebVtt = trackUrl.endsWith(".vtt", ignoreCase = true)
            val originalFile = activity.subtitleCacheFile(langKey, isWebVtt)

            // An existing, non-empty original is decoded from its bytes with the track language as
            // a hint. An empty file counts as missing, so the subtitle is downloaded and saved,
            // and the next call reads it from the cache.
            val content = if (originalFile.exists() && originalFile.length() > 0L) {
                SubtitleDecoder.decode(originalFile.readBytes(), languageHint = selectedTrack?.lang)
            } else {
                val downloaded = activity.downloadSubtitle(trackUrl, selectedTrack?.lang)
                originalFile.writeText(downloaded, Charsets.UTF_8)
                downloaded
            }

            // The output counts as WebVTT when the URL ends in .vtt, or when the trimmed content
            // starts with WEBVTT in any letter case.
            val startsWithHeader = isWebVtt ||
                content.trim().toString().startsWith("WEBVTT", ignoreCase = true)

            val offset = activity.subtitleOffset
            // An offset of 0 skips the shift, and the decoded or downloaded text is written
            // unchanged.
            val finalContent = if (offset != 0) {
                VodPlayerActivity.applySubtitleOffset(offset, activity, content)
            } else {
                content
            }

            val cacheFile = activity.subtitleOutputFile(langKey, startsWithHeader)
            cacheFile.writeText(finalContent, Charsets.UTF_8)

            // SubtitleApplyTask receives the track, the resolved URL and the written file on the
            // main thread.
            withContext(
                Dispatchers.Main,
                SubtitleApplyTask(activity, selectedTrack, trackUrl, cacheFile, null)
            )
        } catch (e: Exception) {
            // Cancellation stays silent. Every other failure logs only its message, not its stack
            // trace.
            if (e !is CancellationException) {
                Log.e("VodPlayer", "Live sub sync update failed: ${e.message}")
            }
        }
    }

    /**
     * Works like runVodEpisodes, but the provider is typed non-null, so there is no assertion. The
     * episodes land in the holder, or it is left unchanged on failure.
     */
    private suspend fun runHomeEpisodes(
        fragment: HomeFragment,
        series: SearchResponse,
        episodesHolder: Ref.ObjectRef<List<Episode>>
    ): Any {
        return try {
            val provider: MainAPI = fragment.provider
            val loaded = provider.load(series.url) as LoadResponse
            episodesHolder.element = loaded.episodes
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error loading shorts episodes", e)
        }
    }

    /**
     * Any state other than PAUSED cancels the unique work "download_<contentId>" and marks the
     * item PAUSED. PAUSED becomes QUEUED, and a DownloadEnqueueJob is launched in a new IO scope.
     * That scope has its own Job, so the job outlives this coroutine.
     */
    private suspend fun runDownloadToggle(
        item: DownloadedItem,
        dao: DownloadDao,
        activity: AppCompatActivity
    ) {
        val itemId = item.contentId
        if (item.downloadState != DownloadStatus.PAUSED) {
            WorkManager.getInstance(activity)
                .cancelUniqueWork("download_$itemId")
            dao.updateDownloadState(itemId, DownloadStatus.PAUSED)
        } else {
            // The item is marked QUEUED before the launch, so the row is already queued when the
            // job starts.
            dao.updateDownloadState(itemId, DownloadStatus.QUEUED)
            CoroutineScope(Dispatchers.IO).launch(block = DownloadEnqueueJob(activity, item, null))
        }
    }

    /**
     * Completes the deferred with the block's value or its exception. runCatching also catches
     * CancellationException, so a cancelled block completes the deferred exceptionally instead of
     * propagating.
     */
    private suspend fun runDeferred(
        scope: CoroutineScope,
        deferred: CompletableDeferred<Any?>,
        block: suspend CoroutineScope.() -> Any?
    ) {
        val result = runCatching {
            block.invoke(scope)
        }
        deferred.completeWith(result)
    }
}
