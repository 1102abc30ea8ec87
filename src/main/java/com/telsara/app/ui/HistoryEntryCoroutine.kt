package com.telsara.app.ui

import android.content.Intent
import app.data.download.WatchHistory
import app.db.tasks.getWatchHistory
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a history card (DownloadRow kind 3, run on IO). Kind 1, the one built, reads the title's
 * newest watch_history row and starts the VOD player on Main where it was left: a series at the
 * stored season and episode, a film from its saved position, with the extras the home screen's
 * playHomeItem passes.
 */
class HistoryEntryCoroutine(
    private val fragment: HistoryFragment,
    private val response: SearchResponse,
    private val kind: Int
) {
    suspend operator fun invoke() {
        val entry = fragment.repository.getWatchHistory(response.url)
        withContext(Dispatchers.Main) { playEntry(entry) }
    }

    private fun playEntry(entry: WatchHistory?) {
        // Nothing starts once the fragment is detached.
        val context = fragment.context ?: return
        val intent = Intent(context, VodPlayerActivity::class.java)
        intent.putExtra("vod_mode", true)
        intent.putExtra("movie_url", response.url)
        intent.putExtra("poster_url", response.posterUrl)
        intent.putExtra("provider_name", response.providerName)
        // The card shows "Show - S1 E2"; the stored row keeps the title without it.
        intent.putExtra("vod_title", entry?.title ?: response.title)
        if (response.type == TvType.TvSeries || response.type == TvType.Anime || response.type == TvType.AsianDrama) {
            intent.putExtra("is_tv_show", true)
            intent.putExtra("init_season", entry?.season ?: 1)
            intent.putExtra("init_episode", entry?.episode ?: 1)
        } else {
            intent.putExtra("is_tv_show", false)
        }
        fragment.startActivity(intent)
    }
}
