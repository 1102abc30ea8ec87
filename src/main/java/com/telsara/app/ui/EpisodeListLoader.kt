package com.telsara.app.ui

import android.util.Log

import com.telsara.app.providers.Episode
import app.db.tasks.CacheFlushTask
import playback.PlaybackState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Episode list loading for VodPlayerActivity.
 *
 * @param kind which load this instance runs (0 = cached episode list, otherwise the repository).
 * @param activity the enclosing VodPlayerActivity.
 */
class EpisodeListLoader(
    private val kind: Int,
    private val activity: VodPlayerActivity,
) {
    /**
     * Kind 0 loads the cached episode list; every other value runs the repository load.
     */
    suspend operator fun invoke(): Any? = when (kind) {
        0 -> loadEpisodes()
        else -> loadFromRepository()
    }

    // Groups the cached episodes by season (missing season counts as 1) and hands them to the player on the main thread
    suspend fun loadEpisodes() {
        try {
            // A null cache is treated like an empty one and shows the error path instead of a
            // list.
            val episodes = PlaybackState.episodes ?: emptyList()
            if (episodes.isNotEmpty()) {
                val seasonsMap = mutableMapOf<Int, MutableList<Episode>>()
                episodes.forEach { ep -> val s = ep.season ?: 1; seasonsMap.getOrPut(s) { mutableListOf() }.add(ep) }
                // Seasons come out in ascending order, while episodes keep their cache order
                // within a season. Example: cached seasons 2, null, 2 give [1: second], [2: first,
                // third]. A missing episode number becomes 0 and missing data an empty string.
                val fetched = seasonsMap.map { (sNum, eps) -> SeasonData(sNum, eps.map { EpisodeData(it.episode ?: 0, "Episode ${it.episode ?: 0}", it.data ?: "") }) }.sortedBy { it.seasonNumber }
                withContext(Dispatchers.Main) { EpisodeLoadCoroutine(activity, fetched, null, 1).invokeSuspend(Unit) }
            } else withContext(Dispatchers.Main) { VodErrorCoroutine(activity, null, 1).invokeSuspend(Unit) }
        } catch (e: Exception) { Log.e("VodPlayer", "Error loading from manager", e); withContext(Dispatchers.Main) { activity.handleVodPlayerError(e, 3) } }
    }
    suspend fun loadFromRepository(): Any? {
        val repo = activity.repository
        // The flush runs on the IO dispatcher, and its result goes back to the caller.
        return withContext(Dispatchers.IO, CacheFlushTask(repo, null, 0))
    }
}
