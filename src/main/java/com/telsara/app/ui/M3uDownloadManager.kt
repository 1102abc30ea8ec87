package com.telsara.app.ui

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.data.download.DownloadStatus
import app.data.download.DownloadedItem
import app.download.DownloadRepository
import com.google.gson.Gson
import com.telsara.app.providers.TvType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Queues a direct media link (HLS playlist, TS, MKV or MP4 URL, as the shorts player's download
 * button offers) for download. The instance shows its dialog on the context it was obtained with,
 * so getInstance is called with the activity each time. On confirmation a QUEUED item without
 * subtitles goes to DownloadRepository, keyed by the URL's hash, so the same link is one download.
 */
class M3uDownloadManager private constructor(private val context: Context) {

    companion object {
        @JvmStatic
        fun getInstance(context: Context): M3uDownloadManager = M3uDownloadManager(context)
    }

    fun showAddQueueDialog(url: String, title: String, poster: String?, category: String?) {
        AlertDialog.Builder(context)
            .setTitle("Download")
            .setMessage("Add \"$title\" to the download queue?")
            .setPositiveButton("Add to queue") { _, _ -> enqueue(url, title, poster, category) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun enqueue(url: String, title: String, poster: String?, category: String?) {
        val noSubtitles = Gson().toJson(emptyList<String>())
        val item = DownloadedItem(
            "m3u_${abs(url.hashCode())}",
            title,
            category,
            poster,
            TvType.Movie,
            0,
            0,
            null,
            null,
            null,
            DownloadStatus.QUEUED,
            0,
            -1,
            null,
            null,
            0L,
            System.currentTimeMillis(),
            url,
            null,
            null,
            noSubtitles,
            noSubtitles,
            noSubtitles,
            noSubtitles
        )
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch { DownloadRepository.enqueue(appContext, item) }
        Toast.makeText(context, "Added to download queue", Toast.LENGTH_SHORT).show()
    }
}
