/*
 * Assembles the home screen's rows on a coroutine. It reads favorites and watch history to build a
 * Continue Watching row and a tabbed My List row, then either restores provider rows from
 * AppUtils' in-memory cache or fetches categories, main-page rows and banners from the provider.
 * After a fetch it writes those results back into the cache. The shared AppUtils fields
 * (cachedCategories, cachedEpg, cachedLive, cacheKey, cacheTime) are read only when isCacheValid2
 * accepts the key, so a later run with the same key can skip the network. UI steps switch to
 * Dispatchers.Main and history reads to IO, and the finished list reaches updateHomeContent in a
 * single call.
 */
package com.telsara.app.ui.home

import app.db.tasks.getAllFavorites
import app.db.tasks.getAllWatchHistory
import android.content.Context
import android.util.Log
import android.view.View
import com.telsara.app.R
import com.telsara.app.model.live.NetflyCategory
import com.telsara.app.providers.MainPageRequest
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.providers.applyParentalControl
import com.telsara.app.ui.ActionSuspendLambda
import com.telsara.app.ui.DownloadRow
import com.telsara.app.ui.EventFetchBlock
import com.telsara.app.ui.updateHomeContent
import app.channels.AppPrefs
import app.channels.CachedRowData
import app.channels.FavoriteStore
import app.util.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Builds the home screen rows in a fixed order: Continue Watching, then My List, then provider
 * rows, which are restored from the cache or fetched. Any exception ends in the error state (ActionSuspendLambda kind 3) instead
 * of a partial screen.
 */
class HomeRowsLoader(private val homeFragment: HomeFragment, private val cacheKey: String?, private val rootView: View?) {
    /**
     * Runs the whole load as one suspend call. Steps not wrapped in withContext, including the
     * provider fetches and the category callback bridge, run on the caller's dispatcher.
     */
    suspend fun run() {
        try {
            val favorites = homeFragment.watchHistory.getAllFavorites()
            // The set collapses duplicate content ids, and hero selection only needs membership.
            val favoriteUrls = favorites.map { it.contentId }.toSet()
            // Hero selection is updated on the main thread before history or rows are loaded.
            withContext(Dispatchers.Main) { updateHeroSelection(homeFragment, favoriteUrls) }

            val savedItems = withContext(Dispatchers.IO) { homeFragment.watchHistory.getAllWatchHistory() }
            // Latest entry per content, only items that are started but not finished
            val continueWatching = if (savedItems.isNotEmpty()) {
                    // The non-null assertion below holds because groupBy never yields an empty
                    // group, so each content keeps exactly its most recent entry.
                    savedItems.groupBy { it.contentId }
                        .map { entry -> entry.value.maxByOrNull { it.lastWatchedTimestamp }!! }
                        .filter {
                            // Worked example: position 5700 of duration 6000 gives 95%, which is
                            // dropped as finished, while 3000 of 6000 gives 50% and is kept. A
                            // zero duration counts as 0%, so such an item stays as long as its
                            // position is above zero.
                            val progress = if (it.duration > 0) (it.lastWatchedPosition.toFloat() / it.duration) * 100f else 0f
                            it.lastWatchedPosition > 0 && progress < 95f
                        }
                        .sortedByDescending { it.lastWatchedTimestamp }
                        .take(10)
                        .map { watchItem ->
                            val progress = if (watchItem.duration > 0) {
                                ((watchItem.lastWatchedPosition.toFloat() / watchItem.duration) * 100).toInt().coerceIn(0, 100)
                            } else {
                                0
                            }
                            // The relative time label is computed once per item and stored on the
                            // response for display.
                            val timeText = homeFragment.formatTimeAgo(watchItem.lastWatchedTimestamp)
                            var title = watchItem.title
                            if (watchItem.type == TvType.TvSeries || watchItem.type == TvType.Anime || watchItem.type == TvType.AsianDrama) {
                                // Any trailing " - S.. E.." suffix is stripped before the current
                                // one is appended, so a stored "Show - S1 E2" with season 1,
                                // episode 3 becomes "Show - S1 E3" rather than carrying two
                                // suffixes.
                                title = title.replace(Regex(" - S\\S* E\\S*$"), "") + " - S" + watchItem.season + " E" + watchItem.episode
                            }
                            SearchResponse(
                                title = title,
                                url = watchItem.contentId,
                                type = watchItem.type,
                                posterUrl = watchItem.posterUrl,
                                providerName = watchItem.providerName
                            ).apply {
                                // Progress here is the whole-number percentage clamped to 0..100,
                                // unlike the float used only for filtering.
                                this.progress = progress
                                this.timeText = timeText
                            }
                        }
                        .applyParentalControl()
            } else {
                emptyList()
            }

            // My List: favorite channels plus favorite non-live content
            val myListItems = ArrayList<SearchResponse>()
            // requireContext throws if the fragment is no longer attached, and the outer catch
            // turns that into the error state.
            for (favChannel in FavoriteStore.getFavorites(homeFragment.requireContext())) {
                // Live channels use their id as the url; a tap plays the channel found by that id (HomeItemClickHandler 4).
                myListItems.add(SearchResponse(title = favChannel.name, url = favChannel.id.toString(), type = TvType.Live, posterUrl = favChannel.logo))
            }
            // Live entries from watch favorites are skipped, so live channels in My List come only
            // from FavoriteStore.
            for (favorite in favorites.filter { it.type != TvType.Live }) {
                myListItems.add(SearchResponse(title = favorite.title, url = favorite.contentId, type = favorite.type, posterUrl = favorite.posterUrl, providerName = favorite.providerName))
            }
            // Sorting happens before parental control, so the filtered list keeps title order.
            myListItems.sortBy { it.title }
            val myList = myListItems.applyParentalControl()
            // Both lists are also kept in AppUtils after this point, whether or not they are
            // empty.
            AppUtils.cachedMovies = continueWatching
            AppUtils.cachedSeries = myList

            val items = ArrayList<HomeRow>()

            // Continue Watching section
            if (continueWatching.isNotEmpty()) {
                val title = homeFragment.getString(R.string.title_continue_watching)
                items.add(
                    HomeRow(
                        title,
                        continueWatching,
                        HomeNavigationAction(homeFragment, 2),
                        { item -> homeFragment.openItem(item) },
                        isLandscape = true
                    )
                )
            }

            // My List section with Live / Movies / Series tabs
            if (myList.isNotEmpty()) {
                val tabs = listOf(
                    homeFragment.getString(R.string.title_live_tv),
                    homeFragment.getString(R.string.prop_movie),
                    homeFragment.getString(R.string.prop_series)
                )
                // The default tab is the first type that has any item, checked in the order Live,
                // Movie, series kinds. A list holding only movies and anime therefore starts on
                // tab 1.
                var selectedTab = when {
                    myList.any { it.type == TvType.Live } -> 0
                    myList.any { it.type == TvType.Movie } -> 1
                    myList.any { it.type == TvType.TvSeries || it.type == TvType.Anime || it.type == TvType.AsianDrama } -> 2
                    else -> 0
                }
                // A stored tab other than -1 wins over the default even when that tab has no
                // items, in which case the row starts empty.
                val savedTab = withContext(Dispatchers.Main) { EventFetchBlock(1, homeFragment).execute() as Int }
                if (savedTab != -1) {
                    selectedTab = savedTab
                }
                // A tab value outside 0..2 falls to the else branch and shows no items.
                val tabItems = when (selectedTab) {
                    0 -> myList.filter { it.type == TvType.Live }
                    1 -> myList.filter { it.type == TvType.Movie }
                    2 -> myList.filter { it.type == TvType.TvSeries || it.type == TvType.Anime || it.type == TvType.AsianDrama }
                    else -> emptyList()
                }
                val title = homeFragment.getString(R.string.title_my_list)
                items.add(
                    HomeRow(
                        title,
                        tabItems.take(12),
                        HomeNavigationAction(homeFragment, 3),
                        HomeItemClickHandler(homeFragment, 4),
                        tabs,
                        selectedTab,
                        { tab ->
                            when (tab) {
                                // Tab switches filter the full My List again, and unlike the
                                // initial tab contents this result is not cut to 12 items.
                                0 -> myList.filter { it.type == TvType.Live }
                                1 -> myList.filter { it.type == TvType.Movie }
                                2 -> myList.filter { it.type == TvType.TvSeries || it.type == TvType.Anime || it.type == TvType.AsianDrama }
                                else -> emptyList()
                            }
                        }
                    )
                )
            }

            // Cached rows are used only while isCacheValid2 accepts this key. Otherwise null
            // forces the fetch branch below.
            @Suppress("UNCHECKED_CAST")
            val cachedRows = if (AppUtils.isCacheValid2(cacheKey)) AppUtils.cachedCategories as List<CachedRowData>? else null
            // buildRows turns the cached row data back into HomeRow objects.
            val restoredRows = if (cachedRows != null) ArrayList(homeFragment.buildRows(cachedRows)) else null
            var fallbackBanners: List<SearchResponse>? = null
            var heroItems: List<SearchResponse>? = null
            val providerRows: ArrayList<HomeRow>
            // A valid cache key is not enough on its own: if no cached rows are restored, the
            // rows are fetched again. Cached banners are only the fallback when there are no
            // cached hero items.
            if (restoredRows != null) {
                @Suppress("UNCHECKED_CAST")
                heroItems = if (AppUtils.isCacheValid2(cacheKey)) AppUtils.cachedEpg as List<SearchResponse>? else null
                if (heroItems == null) {
                    @Suppress("UNCHECKED_CAST")
                    fallbackBanners = if (AppUtils.isCacheValid2(cacheKey)) AppUtils.cachedLive as List<SearchResponse>? else null
                }
                providerRows = restoredRows
            } else {
                providerRows = ArrayList()
                val rowsToCache = ArrayList<CachedRowData>()

                // The callback-based category load is bridged into this coroutine. Its second
                // callback argument is ignored, and a null result skips the category and marker
                // rows entirely.
                val categories = suspendCoroutine<List<NetflyCategory>?> { continuation ->
                    @Suppress("UNCHECKED_CAST")
                    homeFragment.repository.loadCategories(false) { result, _ -> continuation.resume(result as List<NetflyCategory>?) }
                }
                if (categories != null) {
                    // Categories are ordered by id, id 650 and names starting with "Test" are
                    // excluded, and at most the first 12 remaining are kept.
                    val catItems = categories
                        .sortedBy { it.categoryId }
                        .filter { category -> category.categoryId != 650 && !category.name.startsWith("Test") }
                        .take(12)
                        .map { category ->
                            val logo = category.logo ?: category.logoUrl
                            // Backticks, double quotes and surrounding spaces are stripped, so a
                            // logo stored as "`x.png`" becomes x.png. A missing logo and logoUrl
                            // leave posterUrl null.
                            val posterUrl = logo?.replace("`", "")?.replace("\"", "")?.trim()
                            SearchResponse(title = category.name, url = category.categoryId.toString(), type = TvType.Live, posterUrl = posterUrl)
                        }
                    if (catItems.isNotEmpty()) {
                        val title = homeFragment.getString(R.string.title_categories)
                        // A category opens the live screen on it (HomeItemClickHandler 1, DownloadRow 7).
                        providerRows.add(HomeRow(title, catItems, HomeNavigationAction(homeFragment, 0), HomeItemClickHandler(homeFragment, 1)))
                        rowsToCache.add(CachedRowData(title, catItems))
                    }
                    // The marker rows carry no items and no action and are cached as well, so a
                    // restore from cache reproduces them.
                    if (AppPrefs.hasCredentials()) {
                        providerRows.add(HomeRow("__ADSTERA_BANNER__", emptyList(), null))
                        rowsToCache.add(CachedRowData("__ADSTERA_BANNER__", emptyList()))
                    }
                    val premiumExpiry = homeFragment.requireContext()
                        .getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        .getLong("server_premium_expiry", 0L)
                    // A missing preference reads as 0, so the premium marker row is added whenever
                    // no expiry has been stored or the stored one has passed.
                    if (System.currentTimeMillis() >= premiumExpiry) {
                        providerRows.add(HomeRow("__PREMIUM_BANNER__", emptyList(), null))
                        rowsToCache.add(CachedRowData("__PREMIUM_BANNER__", emptyList()))
                    }
                }

                // Fetch all remaining rows dynamically
                for (main in homeFragment.provider.mainPage) {
                    // Each main page has its own try, so one failing request is only printed and
                    // the remaining rows still load.
                    try {
                        val res = homeFragment.provider.getMainPage(1, MainPageRequest(main.data, main.name))
                        if (res.items.isNotEmpty()) {
                            providerRows.add(HomeRow(main.name, res.items, { DownloadRow(9, main, homeFragment).invoke() }))
                            // categoryData keeps the request data so the cached row can be rebuilt
                            // later.
                            rowsToCache.add(CachedRowData(main.name, res.items, categoryData = main.data))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // When nothing was fetched the previous cache is left untouched, and the time and
                // key are not refreshed.
                if (rowsToCache.isNotEmpty()) {
                    AppUtils.cachedCategories = rowsToCache
                    // On a key change the old banners are cleared, so hero data from another key
                    // is never paired with these rows.
                    if (AppUtils.cacheKey != cacheKey) {
                        AppUtils.cachedLive = null
                        AppUtils.cachedEpg = null
                    }
                    AppUtils.cacheTime = System.currentTimeMillis()
                    AppUtils.cacheKey = cacheKey
                }

                // The banner request has its own try. If it fails, heroItems and fallbackBanners
                // both stay null for this load.
                try {
                    val bannerResponse = homeFragment.provider.getMainPage(1, MainPageRequest("BANNER", "Banner"))
                    // At most five banners are kept, each copied before being stored in the shared
                    // cache.
                    val banners = bannerResponse.items.take(5).map { it.copy() }
                    if (banners.isNotEmpty()) {
                        // The same list goes into both fields, so a later restore finds hero items
                        // in cachedEpg and does not reach the cachedLive fallback.
                        AppUtils.cachedLive = banners
                        AppUtils.cachedEpg = banners
                        // Time and key go with new rows only, so older rows stay invalid for this key.
                        if (rowsToCache.isNotEmpty()) {
                            AppUtils.cacheTime = System.currentTimeMillis()
                            AppUtils.cacheKey = cacheKey
                        }
                        heroItems = banners
                    } else {
                        Log.d("HomeFragment", "Banners empty, skipping hero fallback")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Final order is Continue Watching, then My List, then provider rows, each section
            // present only if it was built.
            items.addAll(providerRows)
            withContext(Dispatchers.Main) {
                updateHomeContent(homeFragment, items, fallbackBanners, heroItems, rootView)
            }
        } catch (e: Exception) {
            // Any exception from the steps above, including a failed category bridge or a missing
            // context, ends here, and none of the rows built so far are shown.
            withContext(Dispatchers.Main, ActionSuspendLambda(homeFragment, e, rootView, null, 3))
        }
    }
}
