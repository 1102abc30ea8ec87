package com.telsara.app.ui

import android.content.Intent

import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope

import com.telsara.app.MainActivity
import com.telsara.app.model.Channel
import com.telsara.app.providers.HomePageData
import com.telsara.app.providers.LoadResponse
import com.telsara.app.providers.MainPageData
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.home.HomeFragment
import com.telsara.app.ui.movies.MovieDetailsFragment
import com.telsara.app.ui.movies.MoviesFragment
import com.telsara.app.ui.movies.VodCategoryFragment
import com.telsara.app.util.AnalyticsHelper

import app.playlist.PlaylistManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Click actions shared by the channel, favorites, history, search, home and movie screens.
 *
 * @param kind which action this instance runs.
 * @param first the first captured value of the action.
 * @param second the second captured value of the action.
 */
class DownloadRow(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Any? {
    /**
     * Each kind expects its own types in first and second. A mismatched pair throws
     * ClassCastException at the cast.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> return (first as CategoriesFragment).playChannel(second as Channel)
            1 -> {
                val fragment = first as ChannelsFragment
                val channel = second as Channel
                // This is -1 when the channel is not in the fragment's list. Playback by index
                // then never happens, and the channel is fetched instead.
                val index = fragment.channels.indexOfFirst { it.id == channel.id }
                // Once any channels are loaded, a listed channel plays straight away.
                if (fragment.netflyChannels.isNotEmpty() && index >= 0) {
                    fragment.startPlayer(index)
                } else {
                    val streamUrl = channel.streamUrl
                    // Otherwise a channel that already carries a stream URL can still play without
                    // fetching.
                    if (!streamUrl.isNullOrEmpty() && index >= 0) {
                        fragment.startPlayer(index)
                    } else {
                        // Channel details are not loaded yet: fetch them first
                        fragment.skeletonLayout.showGridSkeleton()
                        fragment.loader.getChannel(channel.id) { loaded, error -> ChannelSelectionCallback(4, fragment, channel)(loaded, error) }
                    }
                }
                return Unit
            }
            2 -> {
                val response = first as SearchResponse
                val fragment = second as FavoritesFragment
                if (response.type == TvType.Live) {
                    // The live favorites, as fetchFavorites maps them (url is the channel id).
                    val favorites = fragment.favoriteLiveTv.filterIsInstance<SearchResponse>()
                    val index = favorites.indexOfFirst { it.url == response.url }
                    if (index >= 0) {
                        // Hand the whole favorites list to the local player as its playlist
                        val titles = favorites.map { it.title }
                        val posterUrls = favorites.map { it.posterUrl ?: "" }
                        val channelIds = favorites.mapNotNull { it.url.toIntOrNull() }
                        // A favorite with no known stream URL gets an empty string in its slot.
                        // favoritesMap is keyed by the same id string.
                        val streamUrls = favorites.map { fragment.favoritesMap[it.url] ?: "" }
                        // Each channel gets exactly one server labelled "Standard", with no
                        // headers, no P2P, no turbo URL and no DRM key ids, kids, keys, types or
                        // licence URLs.
                        val serverLists = streamUrls.map { listOf(it) }
                        val serverLabels = serverLists.map { listOf("Standard") }
                        val serverHeaders = streamUrls.map { listOf(emptyMap<String, String>()) }
                        val useP2P = streamUrls.map { listOf(false) }
                        val turboUrls = streamUrls.map { null }
                        val drmKeyIds = streamUrls.map { null }
                        val drmKids = streamUrls.map { null }
                        val drmKeys = streamUrls.map { null }
                        val drmTypes = streamUrls.map { null }
                        val drmLicenseUrls = streamUrls.map { null }
                        // The playlist is filled before the player is started, because the player
                        // gets only the index and category through the intent. These are the
                        // PlaylistManager lists LocalPlayerActivity reads, under the names it
                        // reads them by (names in movies, logos in series, ids in liveCategories,
                        // and so on).
                        PlaylistManager.movies = titles
                        PlaylistManager.series = posterUrls
                        PlaylistManager.liveCategories = channelIds
                        PlaylistManager.channels = streamUrls
                        PlaylistManager.vodCategories = serverLists
                        PlaylistManager.seriesCategories = serverLabels
                        PlaylistManager.recentItems = serverHeaders
                        PlaylistManager.rowCache = useP2P
                        PlaylistManager.favorites = turboUrls
                        PlaylistManager.hiddenItems = drmKeyIds
                        PlaylistManager.epgEntries = drmKids
                        PlaylistManager.tags = drmKeys
                        PlaylistManager.pinnedItems = drmTypes
                        PlaylistManager.historyItems = drmLicenseUrls
                        // If the fragment is detached, the playlist has already been overwritten but
                        // no player starts.
                        val context = fragment.context ?: return Unit
                        val intent = Intent(context, LocalPlayerActivity::class.java)
                        intent.putExtra("iptv_initial_index", index)
                        intent.putExtra("category_id", -999)
                        fragment.startActivity(intent)
                        return Unit
                    }
                    // A live favorite missing from the list is loaded by its numeric id. A
                    // non-numeric url does nothing.
                    val channelId = response.url.toIntOrNull()
                    if (channelId != null) {
                        fragment.skeletonLayout.showListSkeleton()
                        fragment.liveRepository.findChannel(channelId, FavoriteChannelCallback(2, fragment))
                        return Unit
                    }
                    return Unit
                }
                // Anything that is not live opens the details screen.
                val details = MovieDetailsFragment.newInstance(response.url, response.providerName)
                (fragment.activity as? MainActivity)?.showFragment(details, true)
                return Unit
            }
            3 -> {
                val fragment = first as HistoryFragment
                val response = second as SearchResponse
                // The history work runs on IO within the fragment's lifecycle scope and is
                // cancelled with it.
                fragment.lifecycleScope.launch(Dispatchers.IO) { HistoryEntryCoroutine(fragment, response, 1).invoke() }
                return Unit
            }
            4 -> {
                val response = first as SearchResponse
                val fragment = second as SearchFragment
                if (response.type == TvType.Live) {
                    val activity = fragment.activity
                    if (activity != null) {
                        // A live result plays only after the interstitial callback runs. Nothing
                        // happens if the fragment has no activity.
                        AnalyticsHelper.showInterstitial(activity, { SearchResultAction(response, fragment, activity, 2).invoke() })
                    }
                } else {
                    val details = MovieDetailsFragment.newInstance(response.url, response.providerName)
                    (fragment.activity as? MainActivity)?.showFragment(details, true)
                }
                return Unit
            }
            5 -> {
                val response = first as SearchResponse
                val fragment = second as VodBrowseFragment
                val details = MovieDetailsFragment.newInstance(response.url, response.providerName)
                (fragment.activity as? MainActivity)?.showFragment(details, true)
                return Unit
            }
            6 -> {
                val activity = first as VodPlayerActivity
                val item = second as EpisodeData
                // Playback starts before the episode list (the drawer) is closed.
                activity.playEpisode(item)
                activity.drawerLayout.closeDrawer(GravityCompat.START)
                return Unit
            }
            7 -> {
                val response = first as SearchResponse
                val fragment = second as HomeFragment
                if (response.type == TvType.Live) {
                    // A live item with a non-numeric url is ignored. Otherwise the categories
                    // screen opens with that channel preselected.
                    val channelId = response.url.toIntOrNull()
                    if (channelId != null) {
                        val categories = CategoriesFragment.newInstanceForSelection(channelId, response.title)
                        (fragment.activity as? MainActivity)?.showFragment(categories, true)
                    }
                } else {
                    val details = MovieDetailsFragment.newInstance(response.url, response.providerName)
                    (fragment.activity as? MainActivity)?.showFragment(details, true)
                }
                return Unit
            }
            8 -> {
                val category = first as HomePageData
                val fragment = second as HomeFragment
                val categoryFragment = VodCategoryFragment.newInstance(category.name, category.data)
                (fragment.activity as? MainActivity)?.showFragment(categoryFragment, true)
                return Unit
            }
            9 -> {
                val data = first as MainPageData
                val fragment = second as HomeFragment
                val categoryFragment = VodCategoryFragment.newInstance(data.name, data.data)
                (fragment.activity as? MainActivity)?.showFragment(categoryFragment, true)
                return Unit
            }
            10 -> {
                val fragment = first as MovieDetailsFragment
                val response = second as LoadResponse
                // The progress text is shown on the calling thread before the IO work starts.
                fragment.showLoading("Preparing movie download\u2026")
                fragment.lifecycleScope.launch(Dispatchers.IO) { fragment.fetchMovieLinks(response) }
                return Unit
            }
            11 -> {
                val response = first as SearchResponse
                val fragment = second as MoviesFragment
                val details = MovieDetailsFragment.newInstance(response.url, response.providerName)
                (fragment.activity as? MainActivity)?.showFragment(details, true)
                return Unit
            }
            12 -> {
                val response = first as SearchResponse
                val fragment = second as VodCategoryFragment
                val details = MovieDetailsFragment.newInstance(response.url, response.providerName)
                (fragment.activity as? MainActivity)?.showFragment(details, true)
                return Unit
            }
            // Other kinds were a library's callback (o9.i_2, shrunk), with nothing of the app's in
            // it; it stands in DownloadRowLibraryParts.kt, out of the build, and nothing in the
            // app builds it.
            else -> return Unit
        }
    }
}
