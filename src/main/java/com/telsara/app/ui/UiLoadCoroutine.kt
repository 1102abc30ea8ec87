/*
 * Suspend extension functions that load data for several screens and pass it to the UI or the
 * player. populateFilters binds six chip lists on a filter sheet and yields between each one.
 * fetchFavorites and fetchHistory read stored rows, turn them into SearchResponse items, apply
 * parental control, and switch to Main only to render. loadCategoryPlayback and
 * buildSearchPlayback fill the shared PlaylistManager lists, save them, and only then start
 * LocalPlayerActivity with the tapped index. The remaining helpers ignore config refresh failures,
 * bridge a CoroutineWorker to a future completer, and await a deferred.
 */
package com.telsara.app.ui

import app.vod.ui.FilterChipAdapter
import android.content.Context
import android.content.Intent
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.providers.applyParentalControl
import com.telsara.app.ui.movies.VodFilterBottomSheet
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import app.channels.AppUpdater
import app.channels.ConfigManager
import app.channels.FavoriteStore
import app.channels.NetworkHelper
import app.playlist.PlaylistManager
import app.db.tasks.getAllFavorites
import app.db.tasks.getAllWatchHistory

/**
 * Each section pairs a localized label with a fixed value string and builds an adapter seeded with
 * the current value from filters. The sections run in a fixed order: type, sort, genre, year,
 * country, classify.
 */
internal suspend fun VodFilterBottomSheet.populateFilters() {
        // Type
        val types = listOf(
            Pair(getString(R.string.filter_all), "All"),
            Pair(getString(R.string.title_movies), "Movies"),
            Pair(getString(R.string.title_tv_shows), "Series"),
            Pair(getString(R.string.title_anime), "Anime"),
            Pair("Shorts", "Shorts")
        )
        typeAdapter = FilterChipAdapter(types, filters.type) { _ -> }
        rvType.adapter = typeAdapter
        // yield lets other coroutines on this dispatcher run between the list bindings. If the
        // coroutine was cancelled, yield throws, so the later lists are never bound.
        yield()

        // Sort
        val sorts = listOf(
            Pair(getString(R.string.filter_all), ""),
            Pair(getString(R.string.sort_for_you), "ForYou"),
            Pair(getString(R.string.sort_hottest), "Hottest"),
            Pair(getString(R.string.sort_latest), "Latest"),
            Pair(getString(R.string.sort_rating), "Rating")
        )
        sortAdapter = FilterChipAdapter(sorts, filters.sort) { _ -> }
        rvSort.adapter = sortAdapter
        yield()

        // Genre
        val genres = listOf(
            Pair(getString(R.string.filter_all), "All"),
            Pair(getString(R.string.genre_action), "Action"),
            Pair(getString(R.string.genre_adventure), "Adventure"),
            Pair(getString(R.string.genre_animation), "Animation"),
            Pair(getString(R.string.genre_biography), "Biography"),
            Pair(getString(R.string.genre_comedy), "Comedy"),
            Pair(getString(R.string.genre_crime), "Crime"),
            Pair(getString(R.string.genre_documentary), "Documentary"),
            Pair(getString(R.string.genre_drama), "Drama"),
            Pair(getString(R.string.genre_family), "Family"),
            Pair(getString(R.string.genre_film_noir), "Film-Noir"),
            Pair(getString(R.string.genre_game_show), "Game-Show"),
            Pair(getString(R.string.genre_history), "History"),
            Pair(getString(R.string.genre_horror), "Horror"),
            Pair(getString(R.string.genre_music), "Music"),
            Pair(getString(R.string.genre_musical), "Musical"),
            Pair(getString(R.string.genre_mystery), "Mystery"),
            Pair(getString(R.string.genre_news), "News"),
            Pair(getString(R.string.genre_reality_tv), "Reality-TV"),
            Pair(getString(R.string.genre_romance), "Romance"),
            Pair(getString(R.string.genre_scifi), "Sci-Fi"),
            Pair(getString(R.string.genre_short), "Short"),
            Pair(getString(R.string.genre_sport), "Sport"),
            Pair(getString(R.string.genre_talk_show), "Talk-Show"),
            Pair(getString(R.string.genre_thriller), "Thriller"),
            Pair(getString(R.string.genre_war), "War"),
            Pair(getString(R.string.genre_western), "Western"),
            Pair(getString(R.string.genre_other), "Other")
        )
        genreAdapter = FilterChipAdapter(genres, filters.genre) { _ -> }
        rvGenre.adapter = genreAdapter
        yield()

        // Year
        val years = listOf(
            Pair(getString(R.string.filter_all), "All"),
            Pair("2026", "2026"),
            Pair("2025", "2025"),
            Pair("2024", "2024"),
            Pair("2023", "2023"),
            Pair("2022", "2022"),
            Pair("2021", "2021"),
            Pair("2020", "2020"),
            Pair("2010s", "2010s"),
            Pair("2000s", "2000s"),
            Pair("1990s", "1990s"),
            Pair("1980s", "1980s"),
            Pair(getString(R.string.genre_other), "Other")
        )
        // The year values are single years followed by decade buckets such as "2010s" and then
        // "Other". For these entries the label text and the value are the same string.
        yearAdapter = FilterChipAdapter(years, filters.year) { _ -> }
        rvYear.adapter = yearAdapter
        yield()

        // Country
        val countries = listOf(
            Pair(getString(R.string.filter_all), "All"),
            Pair(getString(R.string.country_usa), "United States"),
            Pair(getString(R.string.country_uk), "United Kingdom"),
            Pair(getString(R.string.country_korea), "Korea"),
            Pair(getString(R.string.country_japan), "Japan"),
            Pair(getString(R.string.country_bangladesh), "Bangladesh"),
            Pair(getString(R.string.country_china), "China"),
            Pair(getString(R.string.country_egypt), "Egypt"),
            Pair(getString(R.string.country_france), "France"),
            Pair(getString(R.string.country_germany), "Germany"),
            Pair(getString(R.string.country_india), "India"),
            Pair(getString(R.string.country_indonesia), "Indonesia"),
            Pair(getString(R.string.country_iraq), "Iraq"),
            Pair(getString(R.string.country_italy), "Italy"),
            Pair(getString(R.string.country_ivory_coast), "Ivory Coast"),
            Pair(getString(R.string.country_kenya), "Kenya"),
            Pair(getString(R.string.country_lebanon), "Lebanon"),
            Pair(getString(R.string.country_mexico), "Mexico"),
            Pair(getString(R.string.country_morocco), "Morocco"),
            Pair(getString(R.string.country_nigeria), "Nigeria"),
            Pair(getString(R.string.country_pakistan), "Pakistan"),
            Pair(getString(R.string.country_philippines), "Philippines"),
            Pair(getString(R.string.country_russia), "Russia"),
            Pair(getString(R.string.country_saudi_arabia), "Saudi Arabia"),
            Pair(getString(R.string.country_south_africa), "South Africa"),
            Pair(getString(R.string.country_spain), "Spain"),
            Pair(getString(R.string.country_syria), "Syria"),
            Pair(getString(R.string.country_thailand), "Thailand"),
            Pair(getString(R.string.country_malaysia), "Malaysia"),
            Pair(getString(R.string.country_turkey), "Turkey"),
            Pair(getString(R.string.genre_other), "Other")
        )
        countryAdapter = FilterChipAdapter(countries, filters.country) { _ -> }
        rvCountry.adapter = countryAdapter
        yield()

        // Classify Tags
        val classifyTags = listOf(
            Pair(getString(R.string.filter_all), "All"),
            Pair(getString(R.string.classify_english_dub), "English dub"),
            Pair(getString(R.string.classify_french_dub), "French dub"),
            Pair(getString(R.string.classify_hindi_dub), "Hindi dub"),
            Pair(getString(R.string.classify_bengali_dub), "Bengali dub"),
            Pair(getString(R.string.classify_urdu_dub), "Urdu dub"),
            Pair(getString(R.string.classify_punjabi_dub), "Punjabi dub"),
            Pair(getString(R.string.classify_tamil_dub), "Tamil dub"),
            Pair(getString(R.string.classify_telugu_dub), "Telugu dub"),
            Pair(getString(R.string.classify_malayalam_dub), "Malayalam dub"),
            Pair(getString(R.string.classify_kannada_dub), "Kannada dub"),
            Pair(getString(R.string.classify_arabic_dub), "Arabic dub"),
            Pair(getString(R.string.classify_arabic_sub), "Arabic sub"),
            Pair(getString(R.string.classify_tagalog_dub), "Tagalog dub"),
            Pair(getString(R.string.classify_indonesian_dub), "Indonesian dub"),
            Pair(getString(R.string.classify_russian_dub), "Russian dub"),
            Pair(getString(R.string.classify_kurdish_sub), "Kurdish sub"),
            Pair(getString(R.string.classify_spanish_dub), "Spanish dub"),
            Pair(getString(R.string.classify_spanish_sub), "Spanish sub"),
            Pair(getString(R.string.classify_spanish_latam_dub), "SpanishLatam dub")
        )
        // Classify values are full phrases such as "English dub", compared as they stand against
        // filters.classify.
        classifyAdapter = FilterChipAdapter(classifyTags, filters.classify) { _ -> }
        rvClassify.adapter = classifyAdapter
        yield()

        // Move focus to the 'Type' list once all lists are bound
        rvType.post { rvType.requestFocus() }
    }

/**
 * Any Exception thrown by ConfigManager.runOnIo is swallowed. Callers never see a failure and
 * cannot tell whether the refresh succeeded.
 */
internal suspend fun Context.refreshConfig() {
    try {
        ConfigManager.runOnIo(this)
    } catch (e: Exception) {
        // Failures are ignored
    }
}

internal suspend fun com.telsara.app.ui.CategoriesFragment.loadCategoryPlayback(index: Int) {
    // If the fragment is detached, the function returns before the playlist is touched or saved.
    val ctx = context ?: return

    // The playlist must be populated before savePlaylist, so that the save stores this category's
    // lists rather than whatever was set before.
    populatePlaylistManager()
    PlaylistManager.savePlaylist(ctx)

    // The extra carries -1 when no category is selected, the same value buildSearchPlayback always
    // sends.
    val intent = Intent(ctx, LocalPlayerActivity::class.java).apply {
        putExtra("iptv_initial_index", index)
        // Pass the current category ID so the playlist is scoped to it
        putExtra("category_id", currentCategory?.id ?: -1)
    }
    startActivity(intent)
}

/**
 * The repository read and the mapping run on the caller's dispatcher. Only refreshFavorites, or
 * the error toast, is run on Main.
 */
internal suspend fun com.telsara.app.ui.FavoritesFragment.fetchFavorites() {
    try {
        val favorites = repository.getAllFavorites()

        // Each favorite's contentId becomes the item url. Parental control is applied once to the
        // whole list, before it is split by type.
        val mapped = favorites.map { fav ->
            SearchResponse(
                title = fav.title,
                url = fav.contentId,
                type = fav.type,
                posterUrl = fav.posterUrl,
                providerName = fav.providerName
            )
        }.applyParentalControl()

        // Only Movie goes here. TvSeries, Anime and AsianDrama go to favoriteSeries, and any other
        // type is left out of both lists.
        favoriteMovies = mapped.filter { it.type == TvType.Movie }
        favoriteSeries = mapped.filter {
            it.type == TvType.TvSeries ||
            it.type == TvType.Anime ||
            it.type == TvType.AsianDrama
        }

        // Load favorite channels
        val context = requireContext()
        // Channel favorites come from FavoriteStore, not from the repository. They are mapped with
        // type Live and the id string as url.
        val favChannels = FavoriteStore.getFavorites(context)
        val mappedChannels = favChannels.map { fav ->
            SearchResponse(
                title = fav.name,
                url = fav.id.toString(),
                type = TvType.Live,
                posterUrl = fav.logo
            )
        }.applyParentalControl()

        // favoritesMap is built from favChannels before parental filtering. It can therefore hold
        // ids that favoriteLiveTv does not show, while every shown item's url still finds its
        // stream.
        favoriteLiveTv = mappedChannels
        // Keyed by the id string, which is the same value used as url in mappedChannels; the
        // values are the stream URLs that DownloadRow kind 2 hands to the player.
        favoritesMap = favChannels.associate { it.id.toString() to it.streamUrl }

        // End local processing and dispatch back to Main thread
        val favoritesMain = Dispatchers.Main
        // The list fields are filled before the switch, so refreshFavorites sees the new data on
        // Main.
        withContext(favoritesMain) {
            refreshFavorites()
        }
    } catch (e: Exception) {
        val favoritesMain = Dispatchers.Main
        withContext(favoritesMain) {
            // If requireContext failed because the fragment is detached, context is null here and
            // no toast is shown. An exception with a null message also shows nothing.
            e.message?.let { msg -> context?.let { android.widget.Toast.makeText(it, msg, android.widget.Toast.LENGTH_SHORT).show() } }
        }
    }
}

/**
 * History rows are reduced to one per contentId and turned into items with a percent progress and
 * a relative time. The list is passed to showHistory on Main. Any exception along the way leads to
 * showHistoryError instead.
 */
internal suspend fun com.telsara.app.ui.HistoryFragment.fetchHistory() {
    try {
        // Two rows with the same contentId and timestamps 100 and 200 collapse into the one with
        // 200. The !! below cannot fail, because groupBy never makes an empty group.
        val history = repository.getAllWatchHistory()

        // Keep only the latest entry per URL, newest first
        val uniqueHistory = history
            .groupBy { it.contentId }
            .map { entry ->
                entry.value.maxByOrNull { item -> item.lastWatchedTimestamp }!!
            }
            .sortedByDescending { it.lastWatchedTimestamp }

        val mapped = uniqueHistory.map { item ->
            val total = item.duration
            val current = item.lastWatchedPosition
            // For example, duration 3600 and position 900 give 25. A position past the duration is
            // clamped to 100, a negative one to 0, and a zero or negative duration gives 0.
            val progress = if (total > 0) {
                ((current.toFloat() / total) * 100).toInt().coerceIn(0, 100)
            } else 0

            val relativeTimeStr = timeAgo(item.lastWatchedTimestamp)
            val displayTitle = if (item.type == TvType.TvSeries || item.type == TvType.Anime || item.type == TvType.AsianDrama) {
                // A trailing " - S1 E2" is dropped and the stored season and episode are appended
                // again; "Show - S1 E2" becomes "Show".
                val baseTitle = item.title.replace(Regex(" - S\\S* E\\S*$"), "")
                "$baseTitle - S${item.season} E${item.episode}"
            } else {
                item.title
            }

            // progress and timeText are set after construction because they are not constructor
            // parameters here.
            SearchResponse(
                title = displayTitle,
                url = item.contentId,
                type = item.type,
                posterUrl = item.posterUrl,
                providerName = item.providerName
            ).apply {
                this.progress = progress
                this.timeText = relativeTimeStr
            }
        }.applyParentalControl()

        // Resume on Main Thread to update UI
        val historyMain = Dispatchers.Main
        // showHistory receives the list only after parental control has removed entries.
        withContext(historyMain) {
            showHistory(mapped)
        }
    } catch (e: Exception) {
        val historyMain = Dispatchers.Main
        withContext(historyMain) {
            showHistoryError()
        }
    }
}

/**
 * The function builds eleven parallel lists, with index i in each describing the i-th channel,
 * from either pool or cachedItems. It assigns them to PlaylistManager, saves them and launches the
 * player.
 */
internal suspend fun com.telsara.app.ui.SearchFragment.buildSearchPlayback(index: Int) {
    // pool is read once, so the emptiness check and the loop below use the same list.
    val channelsSnapshot = pool
    // If the fragment is detached, the function returns before PlaylistManager is changed.
    val ctx = context ?: return

    val names = mutableListOf<String>()
    val logos = mutableListOf<String>()
    val ids = mutableListOf<Int>()
    val defaultUrls = mutableListOf<String>()
    val allServerUrls = mutableListOf<List<String>>()
    val serverNames = mutableListOf<List<String>>()
    val allServerHeaders = mutableListOf<List<Map<String, String>>>()
    val serverUseP2Ps = mutableListOf<List<Boolean>>()
    val keyIds = mutableListOf<String?>()
    val allKids = mutableListOf<String?>()
    val allKeys = mutableListOf<String?>()

    // The raw results (pool) win. The Channel rows (cachedItems) are used only when pool is
    // empty, and then each channel gets exactly one server.
    if (channelsSnapshot.isNotEmpty()) {
        // sortedBy on useP2P puts null first, then false, then true, keeping the original order
        // within each group. For example, [A(p2p true), B(p2p false)] becomes [B, A], so B becomes
        // the default URL added below.
        for (ch in channelsSnapshot) {
            val defaultUrl = ch.turboUrl
            // Sorted, cleaned, non-blank and distinct server URLs
            val allUrls = (ch.playUrlList ?: emptyList())
                .sortedBy { it.useP2P }
                .mapNotNull { play -> play.playUrl?.let { SearchFragment.cleanUrl(it) } }
                .filter { it.isNotBlank() }
                .distinct()

            // Parse server names
            val nameMap = LinkedHashMap<String, String>()
            // Entries are keyed by the cleaned URL, so when several entries share a URL the last one
            // with a non-blank quality wins.
            ch.playUrlList?.forEach { play ->
                val urlKey = play.playUrl?.let { SearchFragment.cleanUrl(it) }
                // Blank or missing quality strings are skipped, so such URLs fall back to a
                // numbered name.
                val qStr = play.quality?.trim()
                if (urlKey != null && urlKey.isNotBlank() && qStr != null && qStr.isNotBlank()) {
                    nameMap[urlKey] = qStr
                }
            }
            // allUrls are already cleaned, and the lookup cleans them again. This relies on
            // cleanUrl returning the same string for an already cleaned URL. For example, a third
            // URL with no quality is named with server_number and 3.
            val sNames = allUrls.mapIndexed { index, url ->
                val namedResolved = SearchFragment.cleanUrl(url)?.let { nameMap[it] }
                namedResolved ?: getString(R.string.server_number, index + 1)
            }

            // Parse server headers and apply the default User-Agent for proxy stream links
            val headerMap = LinkedHashMap<String, Map<String, String>>()
            ch.playUrlList?.forEach { play ->
                val urlKey = play.playUrl?.let { SearchFragment.cleanUrl(it) }
                if (urlKey != null && urlKey.isNotBlank() && play.headers != null) {
                    // Only entries with non-null headers are stored. A later entry with the same
                    // cleaned URL replaces an earlier one.
                    headerMap[urlKey] = play.headers!!
                }
            }
            // toMutableMap copies the stored headers, so adding User-Agent below does not change
            // play.headers.
            val sHeaders = allUrls.map { url ->
                val headers = SearchFragment.cleanUrl(url)?.let { headerMap[it] }?.toMutableMap() ?: LinkedHashMap()

                if (ConfigManager.proxyStreamLinks) {
                    // containsKey is case-sensitive, so an existing "user-agent" key does not stop
                    // "User-Agent" from being added as well.
                    if (!headers.containsKey("User-Agent")) {
                        headers["User-Agent"] = "oztv"
                    }
                }
                headers
            }

            // Parse server useP2P flags
            val p2pMap = LinkedHashMap<String, Boolean?>()
            ch.playUrlList?.forEach { play ->
                val urlKey = play.playUrl?.let { SearchFragment.cleanUrl(it) }
                if (urlKey != null && urlKey.isNotBlank()) {
                    p2pMap[urlKey] = play.useP2P
                }
            }
            // A URL whose stored useP2P is null, or which has no entry, gets false.
            val sP2Ps = allUrls.map { url ->
                SearchFragment.cleanUrl(url)?.let { p2pMap[it] } ?: false
            }

            names.add(ch.name)
            logos.add(ch.logo?.let { SearchFragment.cleanUrl(it) } ?: "")
            ids.add(ch.id)
            // A channel with no usable URL still takes a slot, so indices stay aligned across all
            // lists.
            defaultUrls.add(allUrls.firstOrNull() ?: "")
            allServerUrls.add(allUrls)
            serverNames.add(sNames)
            allServerHeaders.add(sHeaders)
            serverUseP2Ps.add(sP2Ps)

            // Extract DRM keys for this Netfly channel from its first play URL
            val drmKeyId = ch.playUrlList?.firstOrNull()?.drmKeyId
            keyIds.add(drmKeyId)
            val kid = ch.playUrlList?.firstOrNull()?.resolveKid()
            allKids.add(kid)
            val key = ch.playUrlList?.firstOrNull()?.resolveKey()
            allKeys.add(key)
        }
    } else {
        val chs = cachedItems
        for (ch in chs) {
            // A null streamUrl leaves an empty URL, and it still takes a slot in each list.
            val defaultUrl = ch.streamUrl?.let { SearchFragment.cleanUrl(it) } ?: ""
            names.add(ch.name)
            logos.add(ch.logo?.let { SearchFragment.cleanUrl(it) } ?: "")
            ids.add(ch.id)
            defaultUrls.add(defaultUrl)
            allServerUrls.add(listOf(defaultUrl))
            // In this branch each channel has exactly one server with a numbered name, no headers,
            // P2P off and no DRM values.
            serverNames.add(listOf(getString(R.string.server_number, 1)))
            allServerHeaders.add(listOf(emptyMap()))
            serverUseP2Ps.add(listOf(false))
            keyIds.add(null)
            allKids.add(null)
            allKeys.add(null)
        }
    }

    // Both lists are sized to the channel count so every parallel list in PlaylistManager has one
    // slot per channel; every entry here starts and stays null.
    val keysList = MutableList<String?>(allKids.size) { null }
    val iconsList = MutableList<String?>(allKids.size) { null }

    // All lists are assigned before savePlaylist, so the saved cache never mixes old and new
    // lists.
    PlaylistManager.movies = names
    PlaylistManager.series = logos
    PlaylistManager.liveCategories = ids
    PlaylistManager.channels = defaultUrls
    PlaylistManager.vodCategories = allServerUrls
    PlaylistManager.seriesCategories = serverNames
    PlaylistManager.recentItems = allServerHeaders
    PlaylistManager.rowCache = serverUseP2Ps
    PlaylistManager.hiddenItems = keyIds
    PlaylistManager.epgEntries = allKids
    PlaylistManager.tags = allKeys
    PlaylistManager.pinnedItems = keysList
    PlaylistManager.historyItems = iconsList
    // The save runs after all thirteen assignments and before startActivity.
    PlaylistManager.savePlaylist(ctx)

    // Launch LocalPlayerActivity without a category id (-1)
    val intent = Intent(ctx, LocalPlayerActivity::class.java).apply {
        // The index must point into pool when pool is non-empty, and into cachedItems otherwise,
        // because the lists above follow that source's order.
        putExtra("iptv_initial_index", index)
        putExtra("category_id", -1)
        // FLAG_ACTIVITY_NEW_TASK lets the activity start even when the starting context is not an
        // Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent)
}

/**
 * The completer receives exactly one outcome: the Result from doWork, or the Throwable it threw.
 */
internal suspend fun CoroutineWorker.runWorker(
    completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
) {
        try {
            // Any Throwable from doWork() or set is handed to setException instead of leaving this
            // function.
            val res = doWork()
            completer.set(res)
        } catch (t: Throwable) {
            completer.setException(t)
        }
    }

/**
 * await suspends until the deferred completes and returns its value. If the deferred completed
 * with an exception, await rethrows that exception.
 */
internal suspend fun CompletableDeferred<Any>.awaitResult(): Any? = await()
