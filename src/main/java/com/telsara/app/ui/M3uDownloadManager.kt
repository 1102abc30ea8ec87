package com.telsara.app.ui

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.TvType
import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet
import kotlin.math.abs

/**
 * Offers a direct media link (HLS playlist, TS, MKV or MP4 URL, as the shorts player's download
 * button offers) for download. The instance shows its sheet on the activity it was obtained with,
 * so getInstance is called with the activity each time. The sheet is the app's download options
 * (DownloadOptionsBottomSheet), which queues the chosen link; the content is keyed by the URL's
 * hash, so the same link is one download.
 */
class M3uDownloadManager private constructor(private val context: Context) {

    companion object {
        @JvmStatic
        fun getInstance(context: Context): M3uDownloadManager = M3uDownloadManager(context)
    }

    fun showAddQueueDialog(url: String, title: String, poster: String?, category: String?) {
        val activity = context as? FragmentActivity ?: return
        val link = ExtractorLink(title, title, url, "", 0)
        DownloadOptionsBottomSheet.newInstance("m3u_${abs(url.hashCode())}", title, poster, null, TvType.Movie,
            listOf(link), emptyList())
            .show(activity.supportFragmentManager, "download_options")
    }
}
