/*
 * Resolves stream and subtitle links through a provider, picks a source and starts playback, and
 * removes downloads. fetchLinks gathers links through LinkCollector callbacks and hands them, on
 * the main thread, to autoSelectAndPlay. autoSelectAndPlay ranks the sources, restores any saved
 * watch state and calls initializePlayer. cancelAndDelete and deleteAll cancel a download, delete
 * it and then drop its database row, in that order. fetchMovieLinks gathers links the same way and
 * passes them to handleDownloadForSources even when loading fails.
 */
package com.telsara.app.ui

import android.content.Context
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.data.download.DownloadDao
import app.data.download.DownloadedItem
import app.data.download.WatchHistory
import app.download.cancelDownload
import app.download.deleteDownload
import app.downloads.ui.DownloadsViewModel
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.LoadResponse
import com.telsara.app.providers.ProviderFactory
import com.telsara.app.providers.SubtitleFile
import com.telsara.app.ui.movies.MovieDetailsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine helpers used by the VOD player, the download screens and the movie details screen.
internal suspend fun fetchLinks(activity: VodPlayerActivity, url: String) {
    val foundSources = ArrayList<VodSource>()
    val foundSubtitles = ArrayList<SubtitleFile>()
    try {
        val extractorUrls = HashSet<String>()
        val subtitleUrls = HashSet<String>()
        ProviderFactory.getProviderByUrl(url).loadLinks(
            data = url,
            isCasting = false,
            subtitleCallback = LinkCollector(subtitleUrls, foundSubtitles as ArrayList<Any>, 0),
            callback = LinkCollector(extractorUrls, foundSources as ArrayList<Any>, 1)
        )
        // The switch to Main happens only after loadLinks returns, because autoSelectAndPlay
        // changes views and starts the player.
        withContext(Dispatchers.Main) {
            activity.autoSelectAndPlay(foundSources, foundSubtitles)
        }
    } catch (e: Exception) {
        // Any exception, from the provider lookup or from loadLinks, ends in an error message and
        // no playback.
        Log.e("VodPlayer", "Error fetching links", e)
        withContext(Dispatchers.Main) {
            activity.showError("Error: ${e.message}")
        }
    }
}

internal suspend fun VodPlayerActivity.autoSelectAndPlay(
    foundSources: ArrayList<VodSource>,
    foundSubtitles: ArrayList<SubtitleFile>
) {
    // Returning here on an empty list means sortedVideo[currentSourceIndex] below always has an element.
    if (foundSources.isEmpty()) {
        loadingSpinner.visibility = View.GONE
        showError("No stream links found")
        return
    }

    val prefs = applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
    val pref = prefs.getString("vod_pref_audio_lang", "default") ?: "default"
    // A stored value other than "default" is used as it is; otherwise the device locale's language
    // is used, lowercased.
    val audioLang = if (pref == "default") locale.language.lowercase() else pref

    // Order sources by preference, those in the preferred audio language first
    val sortedVideo = foundSources.sortedWith(
        compareBy<VodSource>(
            { it.name?.lowercase() != audioLang },
            { it.quality ?: 0 },
            { it.sourceName }
        )
    )

    // false sorts before true, so sources whose lowercased name equals audioLang come first, then
    // lower quality (null counts as 0), then sourceName; with audioLang "en", ("EN", 720) comes
    // before ("fr", 0).
    videoSources = sortedVideo
    // An empty result keeps the subtitle list already set. addExternalSubtitle then puts the
    // subtitle saved for this title back at the end of the list.
    if (foundSubtitles.isNotEmpty()) subtitleTracks = foundSubtitles.map { VodSubtitle(it.lang, it.url) }
    addExternalSubtitle()

    // Index 0, the top-ranked source, is the fallback when no language match or saved index
    // applies.
    currentSourceIndex = 0

    // Start on preferred audio source
    val audioIdx = sortedVideo.indexOfFirst { s ->
        s.name?.lowercase() == audioLang && (s.quality == null || s.quality == 0)
    }

    // Only a preferred-language source whose quality is null or 0 is auto-selected.
    if (audioIdx != -1) {
        currentSourceIndex = audioIdx
        Log.d("VodPlayer", "Auto-selected audio source: ${sortedVideo[audioIdx].sourceName}")
    }

    val cachedMovieUrl = intent.getStringExtra("movie_url") ?: intent.getStringExtra("vod_url")
    if (cachedMovieUrl != null) {
        // Saved watch state is read on the IO dispatcher; a null result means nothing was saved,
        // and the earlier choice stands.
        val saved = withContext(Dispatchers.IO) { VodPlayerLoadTask(this@autoSelectAndPlay, cachedMovieUrl, 1).run() as WatchHistory? }
        if (saved != null) {
            // The saved source index is used only if it fits the current list; the three track
            // indices are copied without a range check.
            if (saved.sourceIndex in sortedVideo.indices) {
                currentSourceIndex = saved.sourceIndex
            }
            selectedVideoTrack    = saved.qualityTrackIndex
            selectedAudioTrack    = saved.audioTrackIndex
            selectedTextTrack = saved.subtitleTrackIndex
        }
    }

    val selected = sortedVideo[currentSourceIndex]
    currentUrl = selected.url
    val referer = selected.referer
    // A null or blank referer removes the extra, so the intent never keeps a Referer from an
    // earlier source.
    if (!referer.isNullOrBlank()) {
        intent.putExtra("Referer", referer)
    } else {
        intent.removeExtra("Referer")
    }
    initializePlayer()
}

internal suspend fun cancelAndDelete(
    activity: AppCompatActivity,
    item: DownloadedItem,
    movieUrl: String,
    dao: DownloadDao
) {
    // The download is cancelled before its data is deleted; the database row is removed last, on
    // the IO dispatcher.
    cancelDownload(activity, movieUrl)
    deleteDownload(activity, item)
    withContext(Dispatchers.IO) { dao.deleteByContentId(item.contentId) }
}

internal suspend fun DownloadsViewModel.deleteAll(items: List<DownloadedItem>) {
    // Items are handled one at a time, in list order, and each item's contentId is passed to
    // cancelDownload.
    items.forEach { item ->
        cancelDownload(getApplication(), item.contentId)
        deleteDownload(getApplication(), item)
        withContext(Dispatchers.IO) {
            repository.downloadDao.deleteByContentId(item.contentId)
        }
    }
}

internal suspend fun MovieDetailsFragment.fetchMovieLinks(data: LoadResponse) {
    val sources = ArrayList<ExtractorLink>()
    val subtitles = ArrayList<SubtitleFile>()
    try {
        provider.loadLinks(
            data = data.data ?: "",
            isCasting = false,
            subtitleCallback = LinkCollector(HashSet<String>(), subtitles as ArrayList<Any>, 2),
            callback = LinkCollector(HashSet<String>(), sources as ArrayList<Any>, 3)
        )
    } catch (e: Exception) {
        // A failure is only logged; the links collected before it, possibly none, still go to
        // handleDownloadForSources.
        Log.e("MovieDetails", "Failed to load movie links", e)
    }
    withContext(Dispatchers.Main) {
        handleDownloadForSources(data, sources, subtitles)
    }
}
