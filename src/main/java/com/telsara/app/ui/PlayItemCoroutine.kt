/*
 * Starts playback of a browsed or home-screen item by choosing ShortsPlayerActivity or
 * VodPlayerActivity and filling the intent extras those players read. For shorts it first loads
 * the episode list on the IO dispatcher through ShortsCoroutineTask, and it stops with a toast if
 * no episodes arrive. PlaybackState is shared global state that is set before startActivity: it
 * holds the episodes list for shorts and the movie URL for films, and both are cleared for other
 * series. The two functions differ only in how shorts are detected, the task mode number passed
 * and where the provider name comes from.
 */
package com.telsara.app.ui

import android.content.Intent
import android.widget.Toast
import playback.PlaybackState
import app.data.download.WatchHistory
import com.telsara.app.providers.Episode
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.home.HomeFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VodBrowseFragment.playVodItem(response: SearchResponse, seasonEpisode: WatchHistory?) {
    val currentContext = context ?: return
    // Channel ids 1|7 and 7 count as shorts regardless of genres, and a null genres list counts as
    // not shorts.
    val isShorts = channelId == "1|7" || channelId == "7" || response.genres?.contains("Shorts") == true

    if (isShorts) {
        // The task fills this holder's element from the IO thread. The holder starts empty, so a
        // failed load reads as no episodes.
        val shortsEpisodes = Ref.ObjectRef<List<Episode>>().apply { element = emptyList<Episode>() }
        withContext(Dispatchers.IO) { ShortsCoroutineTask(1, this@playVodItem, response, shortsEpisodes).runTask() }
        if (shortsEpisodes.element.isEmpty()) {
            Toast.makeText(currentContext, "Failed to load shorts episodes", Toast.LENGTH_SHORT).show()
            return
        }
        // The shorts player takes its episode list from PlaybackState, so it must be filled
        // before the activity starts.
        PlaybackState.episodes = shortsEpisodes.element
        PlaybackState.movieUrl = ""
    }

    val intent = if (isShorts) {
        Intent(currentContext, ShortsPlayerActivity::class.java)
    } else {
        Intent(currentContext, VodPlayerActivity::class.java)
    }

    intent.putExtra("vod_mode", true)
    intent.putExtra("movie_url", response.url)
    intent.putExtra("poster_url", response.posterUrl)
    intent.putExtra("provider_name", provider?.name)

    // Shorts and the listed series types start at the watch-history season and episode, each
    // defaulting to 1 when there is no history.
    if (isShorts || response.type == TvType.TvSeries || response.type == TvType.Anime || response.type == TvType.AsianDrama) {
        val initS = seasonEpisode?.season ?: 1
        val initE = seasonEpisode?.episode ?: 1
        intent.putExtra("vod_title", response.title)
        intent.putExtra("is_tv_show", true)
        intent.putExtra("init_season", initS)

        // Only shorts get a zero-based index: history episode 3 becomes 2, and episode 0 becomes
        // -1, which is clamped to 0.
        intent.putExtra("init_episode", if (isShorts) (initE - 1).coerceAtLeast(0) else initE)
        if (!isShorts) {
            PlaybackState.episodes = emptyList()
            PlaybackState.movieUrl = ""
        }
    } else {
        intent.putExtra("vod_title", response.title)
        intent.putExtra("is_tv_show", false)
        // Films pass their URL both as an extra and through PlaybackState.
        PlaybackState.movieUrl = response.url
        PlaybackState.episodes = emptyList()
    }

    startActivity(intent)
}

suspend fun HomeFragment.playHomeItem(response: SearchResponse, seasonEpisode: WatchHistory?) {
    val currentContext = context ?: return
    // Unlike playVodItem, only the Shorts genre marks an item as shorts here.
    val isShorts = response.genres?.contains("Shorts") == true

    if (isShorts) {
        val shortsEpisodes = Ref.ObjectRef<List<Episode>>().apply { element = emptyList<Episode>() }
        withContext(Dispatchers.IO) { ShortsCoroutineTask(2, this@playHomeItem, response, shortsEpisodes).runTask() }
        if (shortsEpisodes.element.isEmpty()) {
            Toast.makeText(currentContext, "Failed to load shorts episodes", Toast.LENGTH_SHORT).show()
            return
        }
        PlaybackState.episodes = shortsEpisodes.element
        PlaybackState.movieUrl = ""
    }

    val intent = if (isShorts) {
        Intent(currentContext, ShortsPlayerActivity::class.java)
    } else {
        Intent(currentContext, VodPlayerActivity::class.java)
    }

    intent.putExtra("vod_mode", true)
    intent.putExtra("movie_url", response.url)
    intent.putExtra("poster_url", response.posterUrl)
    // The provider name is read from requestQueue.value instead of from a nullable provider.
    intent.putExtra("provider_name", requestQueue.value.name)

    if (isShorts || response.type == TvType.TvSeries || response.type == TvType.Anime || response.type == TvType.AsianDrama) {
        val initS = seasonEpisode?.season ?: 1
        val initE = seasonEpisode?.episode ?: 1
        intent.putExtra("vod_title", response.title)
        intent.putExtra("is_tv_show", true)
        intent.putExtra("init_season", initS)

        intent.putExtra("init_episode", if (isShorts) (initE - 1).coerceAtLeast(0) else initE)
        if (!isShorts) {
            PlaybackState.episodes = emptyList()
            PlaybackState.movieUrl = ""
        }
    } else {
        intent.putExtra("vod_title", response.title)
        intent.putExtra("is_tv_show", false)
        PlaybackState.movieUrl = response.url
        PlaybackState.episodes = emptyList()
    }

    startActivity(intent)
}
