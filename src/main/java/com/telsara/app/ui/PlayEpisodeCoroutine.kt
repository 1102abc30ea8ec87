package com.telsara.app.ui

import android.view.View
import app.data.download.DownloadedItem
import com.telsara.app.R

/**
 * Applies the seasons and the selected season and episode of [nav], loads its media
 * item into the player and refreshes the download icon and season UI.
 */
fun playEpisodeCoroutine(activity: VodPlayerActivity, toOffline: Boolean, inputSeasons: List<SeasonData>, nav: DownloadedItem) {
    activity.apply {
        // Offline playback with toOffline set is treated as a series, otherwise as a single video.
        isSeries = toOffline
        inputSeasons.let {
            seasons = it
            if (toOffline) {
                var sIdx = it.indexOfFirst { s -> s.seasonNumber == nav.season }
                // An unknown season falls back to index 0. On an empty list, 0 is not a valid
                // index, so currentItemIndex keeps its old value.
                if (sIdx < 0) sIdx = 0
                currentSeasonIndex = sIdx
                lastSeasonIndex = sIdx
                if (sIdx in it.indices) {
                    val eIdx = it[sIdx].episodes.indexOfFirst { e -> e.episodeNumber == nav.episode }
                    currentItemIndex = if (eIdx < 0) 0 else eIdx
                }
                // Strips any earlier " - S1 E2" suffix so repeated calls do not stack it. For
                // example, "Show - S1 E2" with season 1 and episode 3 becomes "Show - S1 E3".
                val base = nav.title.replace(Regex(" - S\\S* E\\S*$"), "")
                currentTitle = "$base - S${nav.season} E${nav.episode}"
            } else {
                currentTitle = nav.title
            }
        }
        titleText?.text = currentTitle
        val mediaItem = buildOfflineMediaItem(nav)
        currentMediaItem = mediaItem
        currentUrl = nav.videoFilePath
        // A player that already exists is reused: swap the item, prepare, then play.
        if (exoPlayer == null) initializePlayer() else {
            exoPlayer?.setMediaItem(mediaItem)
            exoPlayer?.prepare()
            exoPlayer?.play()
        }
        loadingSpinner.visibility = View.GONE
        downloadButton?.setImageResource(R.drawable.ic_download_done)
        updateSeasonSpinner()
    }
}
