/*
 * Routes a screen callback to one of several UI actions chosen by branch. Case 0 resolves a
 * channel URL and starts the player or shows a toast. Case 1 builds a VOD player intent from a
 * history entry and resets the shared PlaylistCache. Case 2 hides a shorts spinner and shows the
 * error. Cases 3, 4 and the fallback hide a skeleton and then show either a classified error state
 * or a page of movies. Cases 3, 4 and the fallback first check that the fragment is still added,
 * and any branch outside 0 to 4 runs the MoviesFragment error case.
 */
package com.telsara.app.ui

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.telsara.app.model.Channel
import com.telsara.app.model.StreamInfo
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.home.HomeFragment
import com.telsara.app.ui.movies.MoviesFragment
import app.data.download.WatchHistory
import kotlinx.coroutines.CoroutineScope
import app.channels.NetworkHelper
import app.channels.PlayerLauncher
import app.channels.PlaylistCache
import kotlin.coroutines.Continuation

/**
 * One coroutine body shared by several screens; it has no suspension points and returns Unit.
 * branch picks the case, and arg1 to arg3 are cast to that case's types, so passing the wrong
 * types throws ClassCastException.
 */
class ActionSuspendLambda(
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Any?>?,
    val branch: Int
) : suspend (CoroutineScope) -> Any? {

    /**
     * The scope is never used, and every path returns Unit, including the early return when the
     * history fragment has no context.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (branch) {
            0 -> {
                // CategoriesFragment: play the chosen channel
                val fragment = arg1 as CategoriesFragment
                val nfChannel = arg2 as NetflyChannel
                val channel = arg3 as Channel
                val url = fragment.pickPrimaryUrl(nfChannel.turboUrl, nfChannel.playUrlList)
                // A null or empty URL from pickPrimaryUrl leads to the toast. Otherwise StreamInfo
                // carries only the URL, with its other two fields null.
                if (!url.isNullOrEmpty()) {
                    val streamInfo = StreamInfo(url, null, null)
                    PlayerLauncher.launchPlayer(fragment.requireContext(), streamInfo, channel.name)
                } else {
                    Toast.makeText(fragment.context, "No stream URL available", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                // HistoryFragment: open the VOD player
                val fragment = arg1 as HistoryFragment
                val item = arg2 as SearchResponse
                val watch = arg3 as WatchHistory?
                val ctx = fragment.context ?: return Unit

                // This point is reached only when the fragment still has a context; a detached
                // fragment returns before any intent is built.
                val intent = Intent(ctx, VodPlayerActivity::class.java)
                intent.putExtra("vod_mode", true)
                intent.putExtra("movie_url", item.url)
                intent.putExtra("poster_url", item.posterUrl)

                // Only these three types take the show path with season and episode extras; every
                // other type, movies included, takes the else path.
                if (item.type == TvType.TvSeries ||
                    item.type == TvType.Anime ||
                    item.type == TvType.AsianDrama) {

                    // A missing history entry, or a null field in it, falls back to 1. For
                    // example, season 2 with a null episode starts at S2E1.
                    val s = watch?.season ?: 1
                    val e = watch?.episode ?: 1
                    intent.putExtra("vod_title", item.title)
                    intent.putExtra("is_tv_show", true)
                    intent.putExtra("init_season", s)
                    intent.putExtra("init_episode", e)
                    // PlaylistCache is global state. Shows clear both fields, while the else path
                    // stores the item URL as playlistUrl and empties channels.
                    PlaylistCache.channels = emptyList()
                    PlaylistCache.playlistUrl = ""
                } else {
                    intent.putExtra("vod_title", item.title)
                    intent.putExtra("is_tv_show", false)
                    PlaylistCache.playlistUrl = item.url
                    PlaylistCache.channels = emptyList()
                }
                fragment.startActivity(intent)
            }
            2 -> {
                // ShortsPlayerActivity: report a failure
                val holder = arg1 as ShortsViewHolder?
                val activity = arg2 as ShortsPlayerActivity
                val e = arg3 as Exception

                // Hide the loading indicator before reporting the error
                holder?.loadingProgressBar?.visibility = View.GONE

                // A null exception message is shown as "Error: null".
                Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            3 -> {
                // HomeFragment error handling
                val fragment = arg1 as HomeFragment
                val e = arg2 as Exception
                val errorState = arg3 as android.view.View

                // requireContext would throw on a detached fragment, so the hide and the error
                // display are skipped once the fragment is removed.
                if (fragment.isAdded) {
                    fragment.skeletonLayout.hide()
                    val errorInfo = NetworkHelper.classifyError(fragment.requireContext(), e)
                    NetworkHelper.showErrorState(fragment.requireContext(), errorState, errorInfo)
                }
            }
            4 -> {
                // MoviesFragment result handling
                val items = arg2 as List<SearchResponse>
                val fragment = arg1 as MoviesFragment
                val errorState = arg3 as android.view.View

                if (fragment.isAdded) {
                    fragment.skeletonLayout.hide()

                    if (items.isEmpty()) {
                        // An empty page is reported as an API failure rather than an empty list,
                        // so it uses the isApiFailure variant instead of an exception.
                        val errorInfo = NetworkHelper.classifyError(fragment.requireContext(), isApiFailure = true)
                        NetworkHelper.showErrorState(fragment.requireContext(), errorState, errorInfo)
                    } else {
                        fragment.rvMovies.visibility = android.view.View.VISIBLE
                        fragment.moviesAdapter.appendItems(items)
                    }

                    // A short page marks the end of paging. With pageSize 20, a page of 12 items,
                    // or an empty one, sets lastPage.
                    if (items.size < fragment.pageSize) {
                        fragment.lastPage = true
                    }
                }
            }
            else -> {
                // MoviesFragment error handling
                val fragment = arg1 as MoviesFragment
                val e = arg2 as Exception
                val errorState = arg3 as android.view.View

                if (fragment.isAdded) {
                    fragment.skeletonLayout.hide()
                    val errorInfo = NetworkHelper.classifyError(fragment.requireContext(), e)
                    NetworkHelper.showErrorState(fragment.requireContext(), errorState, errorInfo)
                }
            }
        }
        return Unit
    }
}
