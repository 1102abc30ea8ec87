/*
 * Builds the home screen's rows. It reads favorites and watch history from the fragment's
 * repository and derives a continue-watching row and a tabbed my-list row. It then either rebuilds
 * content rows from the Checks cache, when that cache is valid for cacheKey, or fetches
 * categories, main pages and banners and stores them back into Checks. Results reach the fragment
 * on the main dispatcher: showFavorites comes first, then showRows once everything is assembled,
 * or showLoadError if an exception escapes. Checks works as shared state: every successful pass
 * rewrites continueWatching and myList, while rows, key, timestamp and banners are written only on
 * the fetch path.
 */
package com.telsara.app.ui.home

import android.content.Context
import android.util.Log
import android.view.View
import com.telsara.app.R
import com.telsara.app.model.live.NetflyCategory
import com.telsara.app.providers.MainPageRequest
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.providers.applyParentalControl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.net.Checks
import playlist.AdSettings
import app.playlist.CachedRowData
import playlist.FavoriteChannels
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds one loading pass for a fragment: cacheKey decides whether cached rows in Checks may be
 * reused, and rootView is handed unchanged to showRows or showLoadError.
 */
internal class HomeContentLoader(
    private val fragment: HomeFragment,
    private val cacheKey: String,
    private val rootView: View
) {
    /**
     * Sequential suspend flow: favorites are shown early, and the full row list is delivered once
     * at the end, so a slow network stage delays only the rows.
     */
    suspend fun load() {
        try {
            val favorites = fragment.repository.getFavorites()
            // Only URLs are passed on, and duplicate URLs collapse into one set entry.
            val favoriteUrls = favorites.map { it.url }.toSet()
            withContext(Dispatchers.Main) {
                fragment.showFavorites(favoriteUrls)
            }

            val repository = fragment.repository
            val history = withContext(Dispatchers.IO) { repository.getWatchHistory() }

            // Latest entry per item, only those started and not yet (almost) finished
            val continueWatching = if (history.isNotEmpty()) {
                // The !! cannot throw, because every group from groupBy holds at least one entry.
                // The cutoff is 95%, so 570 of 600 is dropped and 540 of 600 is kept. With an
                // unknown duration of 0, any started item counts as 0% and stays. Parental control
                // runs after take(10), so the row may end up with fewer than ten items.
                applyParentalControl(
                    history.groupBy { it.url }
                        .map { entry -> entry.value.maxByOrNull { it.lastWatched }!! }
                        .filter { item ->
                            item.position > 0L &&
                                (if (item.duration > 0L) item.position.toFloat() / item.duration * 100.0f else 0.0f) < 95.0f
                        }
                        .sortedByDescending { it.lastWatched }
                        .take(10)
                        .map { item ->
                            var title = item.title
                            // Integer percent, for example position 30 of duration 120 gives 25;
                            // the coerceIn clamps a position past the duration to 100.
                            val progressPercent = if (item.duration > 0L) {
                                (item.position.toFloat() / item.duration * 100).toInt().coerceIn(0, 100)
                            } else {
                                0
                            }
                            val lastWatchedText = fragment.formatLastWatched(item.lastWatched)
                            if (item.type == TvType.TvSeries || item.type == TvType.Anime || item.type == TvType.AsianDrama) {
                                // Drops a trailing " - S1 E2", so a title that already has a
                                // suffix is not doubled. For example, "Show - S1 E2" becomes
                                // "Show - S2 E3" for season 2, episode 3.
                                title = title.replace(Regex(" - S\\S* E\\S*$"), "")
                                title = "$title - S${item.season} E${item.episode}"
                            }
                            // dataUrl is kept so the item can be reopened, and progress and
                            // timeText are set on the new response for the row to display.
                            SearchResponse(title, item.url, item.type, item.posterUrl, dataUrl = item.dataUrl).apply {
                                progress = progressPercent
                                timeText = lastWatchedText
                            }
                        }
                )
            } else {
                emptyList()
            }

            val myList = ArrayList<SearchResponse>()
            // Live entries come only from FavoriteChannels, using the channel id as the url; live
            // favorites from the repository are skipped below so they are not listed twice.
            for (channel in FavoriteChannels.getAll(fragment.requireContext())) {
                myList.add(SearchResponse(channel.name, channel.id.toString(), TvType.Live, channel.logoUrl))
            }
            for (favorite in favorites.filter { it.type != TvType.Live }) {
                myList.add(SearchResponse(favorite.name, favorite.url, favorite.type, favorite.posterUrl))
            }
            // Plain String ordering, so the sort is case-sensitive and uppercase names come before
            // lowercase ones. Parental control is applied after sorting and keeps this order.
            myList.sortBy { it.name }
            val filteredMyList = applyParentalControl(myList)
            // Written on every successful pass, before any network work, so these two lists are
            // current even if the later stages fail.
            Checks.continueWatching = continueWatching
            Checks.myList = filteredMyList

            val rows = ArrayList<HomePageList>()
            // Added only when non-empty, and added first, so it sits above my list and the content
            // rows.
            if (continueWatching.isNotEmpty()) {
                rows.add(
                    HomePageList(
                        fragment.getString(R.string.title_continue_watching),
                        continueWatching,
                        { fragment.openContinueWatching(it) },
                        { fragment.showContinueWatchingOptions(it) },
                        isContinueWatching = true
                    )
                )
            }

            if (filteredMyList.isNotEmpty()) {
                val tabs = listOf(
                    fragment.getString(R.string.title_live_tv),
                    fragment.getString(R.string.prop_movie),
                    fragment.getString(R.string.prop_series)
                )
                val hasLive = filteredMyList.any { it.type == TvType.Live }
                val hasMovies = filteredMyList.any { it.type == TvType.Movie }
                val hasSeries = filteredMyList.any {
                    it.type == TvType.TvSeries || it.type == TvType.Anime || it.type == TvType.AsianDrama
                }
                // Defaults to the first non-empty type in the order live, movies, series. For
                // example, a list with only movies and series starts on tab 1.
                var selectedTab = if (hasLive) 0 else if (hasMovies) 1 else if (hasSeries) 2 else 0
                // A stored tab choice (-1 when none) wins over the computed default
                val savedTab = withContext(Dispatchers.Main) { fragment.getSavedMyListTab() }
                // Any stored value other than -1 is used as is; a value outside 0..2 falls to the
                // else branch and shows an empty row.
                if (savedTab != -1) {
                    selectedTab = savedTab
                }
                val tabItems = when (selectedTab) {
                    0 -> filteredMyList.filter { it.type == TvType.Live }
                    1 -> filteredMyList.filter { it.type == TvType.Movie }
                    2 -> filteredMyList.filter {
                        it.type == TvType.TvSeries || it.type == TvType.Anime || it.type == TvType.AsianDrama
                    }
                    else -> emptyList()
                }
                // The initial row is capped at 12 items, but the tab lambda returns the full
                // filtered list for whichever tab is picked later.
                rows.add(
                    HomePageList(
                        fragment.getString(R.string.title_my_list),
                        tabItems.take(12),
                        { fragment.openSearchResult(it) },
                        { fragment.showMyListOptions(it) },
                        tabs,
                        selectedTab,
                        { tab ->
                            when (tab) {
                                0 -> filteredMyList.filter { it.type == TvType.Live }
                                1 -> filteredMyList.filter { it.type == TvType.Movie }
                                2 -> filteredMyList.filter {
                                    it.type == TvType.TvSeries || it.type == TvType.Anime || it.type == TvType.AsianDrama
                                }
                                else -> emptyList()
                            }
                        }
                    )
                )
            }

            // Cached rows are used only while Checks.isValid(cacheKey) holds; if
            // buildRowsFromCache returns null, the code fetches fresh rows instead.
            val cachedRows = if (Checks.isValid(cacheKey)) Checks.rows else null
            val rebuiltRows = cachedRows?.let { fragment.buildRowsFromCache(it) }
            var heroItems: List<SearchResponse>? = null
            var bannerItems: List<SearchResponse>? = null
            val homeRows: List<HomePageList>
            if (rebuiltRows != null) {
                // Cached banners take priority, and cached hero items are read only when there are
                // no banners, so this path passes at most one of the two to showRows.
                bannerItems = if (Checks.isValid(cacheKey)) Checks.bannerItems else null
                if (bannerItems == null) {
                    heroItems = if (Checks.isValid(cacheKey)) Checks.heroItems else null
                }
                homeRows = rebuiltRows
            } else {
                val newRows = ArrayList<HomePageList>()
                val cacheRows = ArrayList<CachedRowData>()
                // Turns the callback API into a suspension point. The coroutine waits until the
                // callback runs, and a second invocation would make resume throw
                // IllegalStateException.
                val categories = suspendCoroutine<List<NetflyCategory>?> { continuation ->
                    fragment.liveRepository.getCategories(false) { continuation.resume(it) }
                }
                if (categories != null) {
                    // Categories are sorted by name, id 650 and names starting with "Test" are
                    // dropped, and at most 12 are kept.
                    val categoryItems = categories.sortedBy { it.name }
                        .filter { it.categoryId != 650 && !it.name.startsWith("Test") }
                        .take(12)
                        .map { category ->
                            val logo = category.logo ?: category.logoUrl
                            // Strips backticks and double quotes, then trims; for example "
                            // `x.png` " becomes "x.png".
                            val posterUrl = logo?.replace("`", "")?.replace("\"", "")?.trim()
                            SearchResponse(category.name, category.categoryId.toString(), TvType.Live, posterUrl)
                        }
                    if (categoryItems.isNotEmpty()) {
                        val title = fragment.getString(R.string.title_categories)
                        newRows.add(HomePageList(title, categoryItems, { fragment.openCategory(it) }))
                        cacheRows.add(CachedRowData(title, categoryItems))
                    }
                    // Marker rows carry no items and no click handler, and they are recorded in
                    // cacheRows as well so the cache keeps their position.
                    if (AdSettings.isAdsteraEnabled()) {
                        newRows.add(HomePageList("__ADSTERA_BANNER__", emptyList(), null))
                        cacheRows.add(CachedRowData("__ADSTERA_BANNER__", emptyList()))
                    }
                    val premiumExpiry = fragment.requireContext()
                        .getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        .getLong("server_premium_expiry", 0L)
                    // A missing preference defaults to 0, so the premium banner row appears unless
                    // a stored expiry lies in the future.
                    if (System.currentTimeMillis() >= premiumExpiry) {
                        newRows.add(HomePageList("__PREMIUM_BANNER__", emptyList(), null))
                        cacheRows.add(CachedRowData("__PREMIUM_BANNER__", emptyList()))
                    }
                }

                // Pages are fetched one after another. A failing page is logged and skipped
                // without stopping the rest, and pages with no items add no row.
                for (page in fragment.api.mainPage) {
                    try {
                        val response = fragment.api.getMainPage(1, MainPageRequest(page.data, page.name))
                        if (response.items.isNotEmpty()) {
                            newRows.add(
                                HomePageList(page.name, response.items, { fragment.openMainPageItem(it, page) })
                            )
                            cacheRows.add(CachedRowData(page.name, response.items, data = page.data))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Checks is updated only when at least one row was built; key and timestamp are
                // what isValid later checks against cacheKey.
                if (cacheRows.isNotEmpty()) {
                    Checks.rows = cacheRows
                    Checks.timestamp = System.currentTimeMillis()
                    Checks.key = cacheKey
                }

                try {
                    val bannerResponse = fragment.api.getMainPage(1, MainPageRequest("BANNER", "Banner"))
                    // Keeps up to five banner items, each copied, and stores the same list as both
                    // hero and banner items in Checks.
                    val banners = bannerResponse.items.take(5).map { it.copy() }
                    if (banners.isNotEmpty()) {
                        if (banners.isNotEmpty()) {
                            Checks.heroItems = banners
                            Checks.bannerItems = banners
                            // The timestamp is refreshed again only when rows were cached in this
                            // pass, so banners alone never mark the cache valid.
                            if (cacheRows.isNotEmpty()) {
                                Checks.timestamp = System.currentTimeMillis()
                                Checks.key = cacheKey
                            }
                        }
                        // On the fetch path only bannerItems is set locally, and heroItems stays
                        // null.
                        bannerItems = banners
                    } else {
                        Log.d("HomeFragment", "Banners empty, skipping hero fallback")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                homeRows = newRows
            }

            // Content rows are appended after the continue-watching and my-list rows, so those two
            // always come first.
            rows.addAll(homeRows)
            withContext(Dispatchers.Main) {
                fragment.showRows(rows, heroItems, bannerItems, rootView)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                fragment.showLoadError(e, rootView)
            }
        }
    }
}
