/*
 * Runs one of two suspend loads, chosen by the variant its constructor sets. For the player, it
 * reads a downloaded item by content id off the main thread, gathers a season and episode list
 * from all downloads, and hands both to playback on the main thread, or reports an error. For the
 * movie screen, it requests page 1 of filtered content and passes either the result or the
 * exception to the main thread through ActionSuspendLambda.
 */
package com.telsara.app.ui

import android.view.View
import com.telsara.app.data.local.db.AppDatabase
import com.telsara.app.providers.TvType
import com.telsara.app.ui.movies.MoviesFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

// variant 0 loads a downloaded item and its episodes for the player, variant 1 loads a filtered movie page
class VodEpisodesLoader(
    private val variant: Int,
    private val source: String,
    private val filterId: Int,
    private val fragment: MoviesFragment?,
    private val anchorView: View?,
    private val playerActivity: VodPlayerActivity?
) {
    constructor(activity: VodPlayerActivity, source: String) : this(0, source, 0, null, null, activity)

    constructor(fragment: MoviesFragment, source: String, filterId: Int, view: View) :
        this(1, source, filterId, fragment, view, null)

    suspend fun run() {
        if (variant == 0) {
            // The !! relies on the secondary constructors, which pair variant 0 with an activity
            // and variant 1 with a fragment and view.
            val activity = playerActivity!!
            val item = withContext(Dispatchers.IO) { AppDatabase.getDatabase(activity).getFavoriteDao().getByContentId(source) }
            // An item without a videoFilePath takes the same error path as an item that was not
            // found.
            if (item != null && item.videoFilePath != null) {
                val hasEpisodes = item.type == TvType.TvSeries || item.season > 0
                val seasons = if (hasEpisodes) {
                    // first() takes only the first emitted list, which gives a one-off snapshot of
                    // all downloads.
                    val allDownloads = withContext(Dispatchers.IO) { AppDatabase.getDatabase(activity).getFavoriteDao().observeItems().first() }
                    // Episodes are matched by equal title and a season above 0, then grouped and
                    // sorted. For example, downloads S2E3, S1E2 and S1E1 give season 1 [1, 2] and
                    // then season 2 [3], and a null episodeTitle becomes "Episode 3".
                    val sameShow = allDownloads.filter { it.title == item.title && it.season > 0 }
                    sameShow.groupBy { it.season }
                        .map { (season, list) ->
                            SeasonData(season, list.map { EpisodeData(it.episode, it.episodeTitle ?: "Episode ${it.episode}", it.contentId) }.sortedWith { a, b -> a.episodeNumber.compareTo(b.episodeNumber) })
                        }
                        .sortedWith { a, b -> a.seasonNumber.compareTo(b.seasonNumber) }
                } else {
                    emptyList()
                }
                withContext(Dispatchers.Main) { playEpisodeCoroutine(activity, hasEpisodes, seasons, item) }
            } else {
                withContext(Dispatchers.Main) { VodErrorCoroutine(activity, null, 2).invokeSuspend(Unit) }
            }
        } else {
            val target = fragment!!
            val anchor = anchorView!!
            try {
                val state = target.loadState
                val movies = target.provider.filterContent(
                    source, 1, target.pageSize, state.genre, state.country, state.year, state.sort, state.classify, filterId
                )
                withContext(Dispatchers.Main, ActionSuspendLambda(target, movies, anchor, null, 4))
            } catch (e: Exception) {
                withContext(Dispatchers.Main, ActionSuspendLambda(target, e, anchor, null, 5))
            }
        }
    }
}
