package com.telsara.app.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.download2.DownloadJob
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope

/**
 * Runs one queued download (enqueued by enqueueDownloadWork); the work itself is DownloadJob.
 */
class DownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    // A failed run leaves DownloadJob's progress collector waiting on its open channel; it is
    // cancelled once the job has its result, so that the run ends and WorkManager gets the retry
    // or failure (coroutineScope would wait for it forever).
    override suspend fun doWork(): Result = coroutineScope {
        DownloadJob(this@DownloadWorker).run(this).also { coroutineContext.cancelChildren() }
    }

    /** The stored videoHeadersJson (a JSON object of strings); null or unreadable gives no headers. */
    fun parseHeaders(json: String?): Map<String, String> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            Gson().fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type) ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * The preferred height for the stream: the number in a quality label such as "720p" or "1080".
     * No number gives 0, which downloadStream takes as the highest variant.
     */
    fun parseQuality(label: String?): Int =
        label?.let { Regex("(\\d{3,4})").find(it)?.groupValues?.get(1)?.toIntOrNull() } ?: 0

    /** A stored JSON array of strings (subtitle URLs or languages); null or unreadable gives none. */
    fun parseStringList(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            Gson().fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
