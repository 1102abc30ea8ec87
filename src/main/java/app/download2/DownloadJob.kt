/*
 * Drives one download for a WorkManager worker: it reads the content id and video URL from the
 * worker input, loads the stored item, streams the video, then fetches each subtitle, and writes
 * state, progress, paths and size through the DAO. Progress goes from each download callback into
 * an unlimited channel, which a coroutine launched in the caller's scope drains into worker
 * progress, the database and notifications. Each channel is closed and its coroutine joined before
 * the next step, so all progress writes finish before paths are stored. I/O errors are split into
 * storage-full, retry and final failure, cancellation is rethrown, and any other error marks the
 * item FAILED.
 */
package app.download2

import android.util.Log
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import app.data.download.DownloadStatus
import app.download.createForegroundInfo
import app.download.downloadFile
import app.download.downloadStream
import app.download.ensureChannel
import app.download.getSubtitleFile
import app.download.getVideoFile
import app.download.showCompletedNotification
import app.download.showFailedNotification
import app.download.showProgressNotification
import app.download.startQueueProcessing
import com.telsara.app.data.local.db.AppDatabase
import com.telsara.app.worker.DownloadWorker
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException

/**
 * Runs one item through three phases: video, subtitles, completed. Every path after the item is
 * loaded calls startQueueProcessing, so the queue keeps moving after success, retry or failure.
 */
class DownloadJob(private val downloadWorker: DownloadWorker) {

    /**
     * The dp scope hosts the progress coroutines, and run joins them before moving on. A missing
     * content id or video URL returns failure at once, before anything is written.
     */
    suspend fun run(dp: CoroutineScope): ListenableWorker.Result {
        val inputData = downloadWorker.inputData

        val contentId = inputData.getString("content_id")
            ?: return ListenableWorker.Result.failure()

        val videoUrl = inputData.getString("video_url")
            ?: return ListenableWorker.Result.failure()

        inputData.getString("subtitle_url")
        inputData.getString("subtitle_lang")

        val app = downloadWorker.applicationContext
        // This DAO handles every read and write of the item below, each keyed by contentId.
        val downloadedItemDao = AppDatabase.getDatabase(app).getFavoriteDao()

        val downloadedItem = downloadedItemDao.getByContentId(contentId)

        // This return comes before the try block, so no state is written and the queue is not
        // restarted for an unknown item.
        if (downloadedItem == null) {
            Log.e("DownloadWorker", "No DownloadedItem found for contentId=$contentId")
            return ListenableWorker.Result.failure()
        }

        try {
            ensureChannel(downloadWorker.applicationContext)

            // Running in the foreground is best effort; a failure here does not stop the download
            runCatching {
                val context = downloadWorker.applicationContext
                val foreground = createForegroundInfo(context, contentId, downloadedItem.title)
                downloadWorker.setForeground(foreground)
            }

            // The headers are parsed once and reused for the video stream and for every subtitle
            // download.
            val headers = downloadWorker.parseHeaders(downloadedItem.videoHeadersJson)

            // ===== 1. VIDEO =====
            downloadedItemDao.updateDownloadState(
                contentId,
                DownloadStatus.DOWNLOADING_VIDEO
            )

            // Publishes a 0 for the video phase before any callback fires, so observers see the
            // phase change at once.
            downloadWorker.setProgressAsync(workDataOf("phase" to "video", "progress" to 0))

            val videoFile = getVideoFile(downloadWorker.applicationContext, downloadedItem)

            // The channel is unlimited because the callback is not suspending and uses trySend,
            // which then never fails for lack of capacity.
            val videoChannel = Channel<Int>(Channel.UNLIMITED)

            // Each percentage is applied in arrival order to worker progress, the item's stored
            // progress and the progress notification.
            val videoProgressJob = dp.launch {
                for (percent in videoChannel) {
                    downloadWorker.setProgressAsync(
                        workDataOf(
                            "phase" to "video",
                            "progress" to percent
                        )
                    )

                    downloadedItemDao.updateProgress(contentId, percent)

                    val context = downloadWorker.applicationContext
                    showProgressNotification(
                        context,
                        contentId,
                        downloadedItem.title,
                        "Downloading video",
                        percent
                    )
                }
            }

            // Starts at -1 so the first reported value is forwarded even when it is 0.
            var lastVideoPercent = -1

            val quality = downloadWorker.parseQuality(downloadedItem.qualityLabel)

            // Only changed percentages are passed on to the progress coroutine
            val videoPath = downloadStream(
                quality,
                videoFile,
                videoUrl,
                headers
            ) { percent: Int ->
                if (percent != lastVideoPercent) {
                    lastVideoPercent = percent
                    videoChannel.trySend(percent)
                }
            }
            // Closing the channel ends the for loop above, and join waits until the last
            // percentage is written before the path and size are stored.
            videoChannel.close()
            videoProgressJob.join()

            downloadedItemDao.updateVideoFilePath(
                contentId,
                videoPath
            )

            // File.length returns 0 when nothing exists at the returned path, so 0 is stored in
            // that case.
            val fileSize = File(videoPath).length()
            downloadedItemDao.updateFileSize(
                contentId,
                fileSize
            )

            Log.i("DownloadWorker", "Video downloaded: $videoPath")

            // ===== 2. SUBTITLES =====
            val subtitleUrls = downloadWorker.parseStringList(downloadedItem.subtitleUrlsJson)
            // The language list may be shorter than the URL list. Missing positions fall back to
            // "unknown" in the loop.
            val subtitleLangs = downloadWorker.parseStringList(downloadedItem.subtitleLangsJson)

            if (subtitleUrls.isNotEmpty()) {
                downloadedItemDao.updateDownloadState(
                    contentId,
                    DownloadStatus.DOWNLOADING_SUBTITLE
                )

                downloadWorker.setProgressAsync(workDataOf("phase" to "subtitle", "progress" to 0))

                val subPaths = mutableListOf<String>()
                // Holds one percentage per subtitle, so the reported figure is an average over all
                // subtitles, not just the current one.
                val subtitleProgress = MutableList(subtitleUrls.size) { 0 }

                subtitleUrls.forEachIndexed { index, subUrl ->
                    val lang = subtitleLangs.getOrNull(index) ?: "unknown"

                    // The copy carries this subtitle's language, so getSubtitleFile gets a
                    // per-language item while the loaded item stays unchanged.
                    val subItem = downloadedItem.copy(subtitleLang = lang)

                    val subFile = getSubtitleFile(
                        downloadWorker.applicationContext,
                        subItem,
                        subUrl
                    )

                    val subtitleChannel = Channel<Int>(Channel.UNLIMITED)

                    val subtitleProgressJob = dp.launch {
                        for (percent in subtitleChannel) {
                            subtitleProgress[index] = percent
                            // Integer average: with three subtitles at 100, 50 and 0, the sum is
                            // 150 and the overall value is 50. Subtitles not yet started count as
                            // 0.
                            val overall = subtitleProgress.sum() / subtitleUrls.size

                            downloadWorker.setProgressAsync(
                                workDataOf(
                                    "phase" to "subtitle",
                                    "progress" to overall
                                )
                            )

                            downloadedItemDao.updateSubtitleProgress(contentId, overall)
                        }
                    }

                    // Reset for each subtitle, so its first callback is always forwarded.
                    var lastSubtitlePercent = -1

                    // A failed subtitle keeps an empty entry so the list stays aligned with the languages
                    try {
                        downloadFile(subUrl, headers, subFile) { percent: Int ->
                            if (percent != lastSubtitlePercent) {
                                lastSubtitlePercent = percent
                                subtitleChannel.trySend(percent)
                            }
                        }
                        subPaths.add(subFile.absolutePath)
                    } catch (e: Exception) {
                        Log.e("DownloadWorker", "Failed to download subtitle ($lang): ${e.message}")
                        subPaths.add("")
                    }

                    subtitleChannel.close()
                    subtitleProgressJob.join()
                }

                // The paths are serialized as a JSON array in URL order, with empty strings for
                // subtitles that failed.
                val subtitleJson = Gson().toJson(subPaths)

                downloadedItemDao.updateSubtitleFilePathsJson(
                    contentId,
                    subtitleJson
                )

                // The first non-empty path becomes the single subtitle path. If every subtitle
                // failed, that field is left as it was.
                val firstSubPath = subPaths.firstOrNull { it.isNotEmpty() }
                if (firstSubPath != null) {
                    downloadedItemDao.updateSubtitleFilePath(contentId, firstSubPath)
                }

                Log.i("DownloadWorker", "Subtitles downloaded: $subPaths")
            } else {
                // With no subtitle URLs, both subtitle fields are cleared to null.
                downloadedItemDao.updateSubtitleFilePath(contentId, null)
                downloadedItemDao.updateSubtitleFilePathsJson(contentId, null)
            }

            // ===== 3. COMPLETED =====
            downloadedItemDao.updateDownloadState(
                contentId,
                DownloadStatus.COMPLETED
            )

            downloadWorker.setProgressAsync(workDataOf("phase" to "done", "progress" to 100))

            val context = downloadWorker.applicationContext
            showCompletedNotification(context, contentId, downloadedItem.displayTitle)

            Log.i("DownloadWorker", "Download completed for contentId=$contentId")

            // The queue is restarted on success so the next queued item can begin.
            startQueueProcessing(downloadWorker.applicationContext)

            return ListenableWorker.Result.success()
        } catch (e: IOException) {
            Log.e("DownloadWorker", "Download failed for $contentId: ${e.message}")

            // Storage-full is detected only by these texts in the message, ignoring case. A null
            // message counts as not full.
            val storageFull =
                e.message?.contains("No space left on device", ignoreCase = true) == true ||
                    e.message?.contains("ENOSPC", ignoreCase = true) == true

            if (storageFull) {
                // The item is set to PAUSED instead of FAILED, and failure is returned, so no
                // retry is scheduled for a full disk.
                downloadedItemDao.updateDownloadState(contentId, DownloadStatus.PAUSED)

                val context = downloadWorker.applicationContext
                showFailedNotification(context, contentId, downloadedItem.title + " (Storage Full)")
                startQueueProcessing(downloadWorker.applicationContext)
                return ListenableWorker.Result.failure()
            }

            val runAttemptCount = downloadWorker.runAttemptCount
            // runAttemptCount values 0, 1 and 2 return retry. At 3 the item is marked FAILED, and
            // the log reports 4 attempts.
            if (runAttemptCount < 3) {
                Log.w(
                    "DownloadWorker",
                    "Download failed for $contentId (attempt ${runAttemptCount + 1}), scheduling retry: ${e.message}"
                )

                // QUEUED marks the item as waiting while WorkManager reschedules this run.
                downloadedItemDao.updateDownloadState(contentId, DownloadStatus.QUEUED)

                // The notification is best effort, so a failure here still lets the retry result
                // be returned.
                runCatching {
                    val context = downloadWorker.applicationContext
                    showProgressNotification(context, contentId, downloadedItem.title, "Waiting for retry", 0)
                }
                startQueueProcessing(downloadWorker.applicationContext)
                return ListenableWorker.Result.retry()
            }

            Log.e(
                "DownloadWorker",
                "Download failed for $contentId after ${runAttemptCount + 1} attempts. Marking as FAILED."
            )

            // All retries are used up, so the failure is final.
            downloadedItemDao.updateDownloadState(contentId, DownloadStatus.FAILED)

            val context = downloadWorker.applicationContext
            showFailedNotification(context, contentId, downloadedItem.title)
            startQueueProcessing(downloadWorker.applicationContext)
            return ListenableWorker.Result.failure()
        } catch (e: CancellationException) {
            // A paused or cancelled run is no failure: the state that Pause or Cancel wrote stays.
            throw e
        } catch (e: Exception) {
            // Any non-I/O error fails at once, without a retry. The cancellation catch above must
            // stay before this one, because Exception would otherwise catch CancellationException
            // and mark a paused or cancelled item FAILED.
            Log.e("DownloadWorker", "Unexpected error for $contentId", e)

            downloadedItemDao.updateDownloadState(contentId, DownloadStatus.FAILED)

            val context = downloadWorker.applicationContext
            showFailedNotification(context, contentId, downloadedItem.title)
            startQueueProcessing(downloadWorker.applicationContext)
            return ListenableWorker.Result.failure()
        }
    }
}
