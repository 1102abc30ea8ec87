/*
 * Runs one of three actions for ShortsPlayerActivity, picked by kind. Kind 0 returns whether the
 * device is in television UI mode. Kind 1 shows a toast when no streams are loaded; otherwise it
 * calls AnalyticsHelper.showInterstitial with a kind 2 instance. Kind 2, and any other value,
 * opens the download options sheet for the current episode. Only kind 0 returns a Boolean; the
 * others return Unit.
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

internal class ShortsPlayerActionFunction(
    private val activity: ShortsPlayerActivity,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        val shortsActivity = activity
        when (kind) {
            0 -> {
                // A failure reading the service gives false, and so does a service that isn't a
                // UiModeManager.
                return try {
                    val uiMode = shortsActivity.getSystemService(Context.UI_MODE_SERVICE)
                    ((uiMode as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
                } catch (e: Exception) {
                    false
                }
            }
            1 -> {
                if (shortsActivity.streams.isEmpty()) {
                    Toast.makeText(shortsActivity, "Stream not yet loaded", Toast.LENGTH_SHORT).show()
                } else {
                    AnalyticsHelper.showInterstitial(shortsActivity, ShortsPlayerActionFunction(shortsActivity, 2))
                }
                return kotlin.Unit
            }
            else -> {
                // Each stream becomes a link named by its 1-based position, so the first is
                // "Server 1". A missing referer becomes an empty string.
                val streamLinks = shortsActivity.streams.mapIndexed { i, link ->
                    val name = "Server ${i + 1}"
                    ExtractorLink(
                        name,
                        name,
                        link.url,
                        link.referer ?: "",
                        link.quality.toInt(),
                        headers = link.headers
                    )
                }
                val convertedSubtitles = shortsActivity.subtitles.map {
                    SubtitleFile(it.lang, it.url)
                }
                // Without a content id, the id falls back to the current index; index 3 gives
                // "shorts_3".
                val streamId = shortsActivity.contentId ?: "shorts_${shortsActivity.currentIndex}"
                val currentEpisode = shortsActivity.episodes.getOrNull(shortsActivity.currentIndex)
                val sNum = currentEpisode?.season ?: 1
                // With no episode at currentIndex, the season is 1 and the episode is index + 1,
                // so index 3 yields the stream id "shorts_3_s1e4".
                val eNum = currentEpisode?.episode ?: (shortsActivity.currentIndex + 1)
                DownloadOptionsBottomSheet.newInstance(
                    streamId = "${streamId}_s${sNum}e$eNum",
                    title = shortsActivity.title?.substringBefore(" - S") ?: shortsActivity.title ?: "Shorts",
                    poster = shortsActivity.posterUrl,
                    type = TvType.TvSeries,
                    streamLinks = streamLinks,
                    subtitles = convertedSubtitles,
                    season = sNum,
                    episode = eNum
                ).show(shortsActivity.supportFragmentManager, "player_download")
                return kotlin.Unit
            }
        }
    }
}
