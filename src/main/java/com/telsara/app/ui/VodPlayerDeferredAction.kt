/*
 * Performs one of two actions when invoked, chosen by the kind number. For download options, it
 * converts the activity's video sources and subtitle tracks into provider link and subtitle types.
 * It then derives an id, title, season and episode from the activity's current playback state and
 * shows DownloadOptionsBottomSheet. Season and episode come from currentSeasonIndex and
 * currentItemIndex, which playEpisodeCoroutine sets when it starts an episode.
 */
package com.telsara.app.ui

import android.media.AudioManager
import android.widget.Toast
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile
import com.telsara.app.providers.TvType
import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet

/**
 * Kind 0 returns the [AudioManager]; any other kind opens the download options
 * for the stream that is currently loaded.
 */
class VodPlayerDeferredAction(val activity: VodPlayerActivity, val kind: Int) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            // "audio" is the value of Context.AUDIO_SERVICE.
            0 -> return activity.getSystemService("audio") as AudioManager
            else -> {
                val links = activity.videoSources.map {
                    // A missing referer becomes an empty string, while a source without quality
                    // makes the non-null assertion throw NullPointerException.
                    ExtractorLink(it.name, it.name, it.url, it.referer ?: "", it.quality!!, it.lang, it.type, it.headers)
                }
                val subtitles = activity.subtitleTracks.map { SubtitleFile(it.name, it.url) }
                // With no video sources there is nothing to download, so a toast is shown instead
                // of the sheet.
                if (links.isEmpty()) {
                    Toast.makeText(activity, "Stream not yet loaded", Toast.LENGTH_SHORT).show()
                } else {
                    // The movie_url intent extra is preferred as the id base, with the current
                    // title used when it is absent.
                    val movieUrl = activity.intent.getStringExtra("movie_url") ?: activity.currentTitle
                    val season = if (activity.isSeries) {
                        // An out-of-range season or episode index yields 0 instead of throwing.
                        activity.seasons.getOrNull(activity.currentSeasonIndex)?.seasonNumber ?: 0
                    } else 0
                    val episode = if (activity.isSeries) {
                        activity.seasons.getOrNull(activity.currentSeasonIndex)
                            ?.episodes?.getOrNull(activity.currentItemIndex)?.episodeNumber ?: 0
                    } else 0
                    // For example, base "m" with season 2 and episode 5 gives the id "m_s2e5", so
                    // each episode gets its own id.
                    val id = if (activity.isSeries) "${movieUrl}_s${season}e$episode" else movieUrl
                    // This strips the " - S E" suffix that playEpisodeCoroutine appends; for
                    // example, "Show - S1 E3" becomes "Show".
                    val title = activity.currentTitle.replace(Regex(" - S\\S* E\\S*$"), "")
                    DownloadOptionsBottomSheet.newInstance(
                        id,
                        title,
                        type = if (activity.isSeries) TvType.TvSeries else TvType.Movie,
                        links = links,
                        subtitles = subtitles,
                        season = season,
                        episode = episode
                    ).show(activity.supportFragmentManager, "player_download")
                }
                return Unit
            }
        }
    }
}
