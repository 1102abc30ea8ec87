/*
 * Bundles several shorts-player actions into one function object chosen by caseId. Case 0 reports
 * whether the device runs in TV mode. Case 1 checks that streams are loaded and then hands a new
 * instance with id 2 to the interstitial helper as its callback. Any other id builds the download
 * sheet from the current streams, subtitles and episode.
 */
package com.telsara.app.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.widget.Toast
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile
import com.telsara.app.providers.TvType
import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet
import com.telsara.app.util.AnalyticsHelper

internal class ShortsPlayerAction(
    private val activity: ShortsPlayerActivity,
    private val caseId: Int,
) : () -> Any {
    override fun invoke(): Any {
        return when (caseId) {
            0 -> {
                try {
                    // A missing service or any exception counts as not TV.
                    val uiMode = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    uiMode != null && uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                } catch (_: Exception) { false }
            }
            1 -> {
                if (activity.streams.isEmpty()) {
                    Toast.makeText(activity, "Stream not yet loaded", Toast.LENGTH_SHORT).show()
                } else {
                    AnalyticsHelper.showInterstitial(activity, ShortsPlayerAction(activity, 2))
                }
                Unit
            }
            else -> {
        // Each stream becomes a server entry numbered from 1, so the third stream is labelled
        // Server 3.
        val streams = activity.streams.mapIndexed { i, e ->
            ExtractorLink("Server ${i + 1}", "Server ${i + 1}", e.url, e.referer ?: "", e.quality!!, headers = e.headers)
        }
        val subtitles = activity.subtitles.map { s -> SubtitleFile(s.lang, s.url) }
        val cid = activity.contentId ?: "shorts_${activity.currentIndex}"
        val ep = activity.episodes.getOrNull(activity.currentIndex)
        val epSeason = ep?.season ?: 1
        // With no matching episode the season defaults to 1 and the episode to index + 1, so index
        // 4 with no contentId gives the key shorts_4_s1e5.
        val epNum = ep?.episode ?: (activity.currentIndex + 1)
        // Keeps the text before the first " - S", so "Show - S1E2" becomes "Show".
        val movieTitle = "${activity.title?.let { t -> t.split(" - S").getOrNull(0) } ?: activity.title ?: "Shorts"}"
        DownloadOptionsBottomSheet.newInstance("${cid}_s${epSeason}e$epNum", movieTitle, activity.posterUrl,
            type = TvType.TvSeries, links = streams, subtitles = subtitles,
            season = epSeason, episode = epNum
        ).show(activity.supportFragmentManager, "player_download")
                Unit
            }
        }
    }
}
