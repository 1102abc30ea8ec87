/*
 * Shows the home screen as one vertical list: a hero carousel adapter followed by a rows adapter,
 * joined in a ConcatAdapter. onViewCreated wires the click callbacks first, then loadContent fills
 * the rows from the AppUtils cache when that cache matches the current language. It shows a
 * skeleton placeholder when there is nothing to display, and starts HomeRowsLoader on the IO
 * dispatcher for fresh data. The running load is kept in contentJob, so a retry or a destroyed
 * view cancels it. Row taps on Live items go through a channel lookup by numeric id; other items
 * go through openItem.
 */
package com.telsara.app.ui.home

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.channels.CachedRowData
import app.channels.RecyclerScrollListener
import app.db.tasks.ContentRepository
import app.download.ServiceFactory
import app.live.LiveRepository
import app.util.AppUtils
import com.telsara.app.R
import com.telsara.app.providers.MovieBoxProvider
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.ChannelSelectionCallback
import com.telsara.app.ui.DownloadRow
import com.telsara.app.providers.MainAPI
import com.telsara.app.providers.MainPageData
import com.telsara.app.ui.widget.SkeletonLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

class HomeFragment : Fragment() {
    
    private lateinit var rvHome: RecyclerView
    internal lateinit var skeletonLayout: SkeletonLayout

    lateinit var homeAdapter: HomeAdapter
    internal lateinit var heroAdapter: HeroAdapter
    private lateinit var tvError: TextView
    /**
     * One repository per fragment instance; findFavoriteChannel uses it to resolve channel ids.
     */
    internal val repository = LiveRepository()
    /**
     * Assigned in onCreate; reading it before then throws.
     */
    internal lateinit var watchHistory: ContentRepository
    // ServiceFactory kind 6 builds the configured provider on first use.
    @Suppress("UNCHECKED_CAST")
    internal val requestQueue = lazy(ServiceFactory(6) as () -> MainAPI)
    internal val provider: MainAPI
        get() = requestQueue.value
    /**
     * Holds the current HomeRowsLoader run so the next loadContent or onDestroyView can cancel it.
     */
    private var contentJob: Job? = null

    companion object {
        const val DEFAULT_TAB = 0
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the view exists, so the provider has a context before any load starts.
        MovieBoxProvider.setContext(requireContext())
        watchHistory = ContentRepository(requireContext())
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onDestroyView() {
        // The job already runs in viewLifecycleOwner's scope, which cancels it when the view is
        // destroyed; cancelling here ends it before super runs.
        contentJob?.cancel()
        super.onDestroyView()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        rvHome = view.findViewById(R.id.rv_home)
        skeletonLayout = view.findViewById(R.id.skeleton_layout)
        tvError = view.findViewById(R.id.tv_error)
        // If the error view or its retry button is missing from the layout, the safe calls skip
        // the listener. Retry reruns loadContent, which cancels any load still running.
        view.findViewById<View>(R.id.error_state_view)?.findViewById<View>(R.id.btn_error_retry)?.apply {
            setOnClickListener { loadContent() }
        }

        // setupRecyclerView must run first, because loadContent reads homeAdapter and heroAdapter,
        // which are lateinit.
        setupRecyclerView()
        loadContent()
    }

    private fun setupRecyclerView() {
        // Row taps on Live items are resolved by channel id. The hero's own click and long-click
        // callbacks below call openItem for every type, Live included.
        val clickCallback: (SearchResponse) -> Unit = { item ->
            if (item.type == TvType.Live) findFavoriteChannel(item) else openItem(item)
        }
        val heroClickCallback: (SearchResponse) -> Unit = { item ->
            openItem(item)
        }
        val heroLongClickCallback: (SearchResponse) -> Unit = { item ->
            openItem(item)
        }
        // Only the premium banner in HomeAdapter calls it.
        val navigationCallback: () -> Unit = HomeNavigationAction(this, 1)
        
        heroAdapter = HeroAdapter(clickCallback).apply {
            onHeroClick = heroClickCallback
            onHeroLongClick = heroLongClickCallback
        }
        

        homeAdapter = HomeAdapter(clickCallback, navigationCallback)

        rvHome.apply {
            layoutManager = LinearLayoutManager(context)
            // Hero items come first in the list, and the home rows follow them.
            val concatAdapter = ConcatAdapter(heroAdapter, homeAdapter)
            adapter = concatAdapter
            addOnScrollListener(RecyclerScrollListener())
        }

        // On TV devices the rows must be able to take D-pad focus
        val context = requireContext()
        // Any exception while reading the UI mode counts as a non-TV device.
        val isTelevision = try {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }
        if (isTelevision) {
            // With FOCUS_AFTER_DESCENDANTS the list takes focus only when none of its children
            // want it, so D-pad focus lands on the items.
            rvHome.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    /**
     * Takes a timestamp in milliseconds and measures the age against the current clock. For
     * example, 90 minutes gives 5400 s, then 90 min, then 1 h, so "1h ago". Ten days gives "1w
     * ago" and 45 days gives "1mo ago". A future timestamp gives a negative age, which also reads
     * "Just now".
     */
    internal fun formatTimeAgo(timestamp: Long): String {
        val seconds = (System.currentTimeMillis() - timestamp) / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        val weeks = days / 7
        val months = days / 30
        val years = days / 365
        return when {
            seconds < 60 -> "Just now"
            minutes < 60 -> "${minutes}m ago"
            hours < 24 -> "${hours}h ago"
            days < 7 -> "${days}d ago"
            days < 30 -> "${weeks}w ago"
            days < 365 -> "${months}mo ago"
            else -> "${years}y ago"
        }
    }

    private fun loadContent() {
        val errorStateView = view?.findViewById<View>(R.id.error_state_view)
        errorStateView?.visibility = View.GONE
        tvError.visibility = View.GONE
        
        // Cancels any earlier load so two loaders do not write rows at the same time.
        contentJob?.cancel()

        val context = requireContext()
        val defaultLanguage = Locale.getDefault().language
        // Uses the device language when the preference is unset or stored as null.
        val language = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("Locale.Helper.Selected.Language", defaultLanguage) ?: defaultLanguage

        // Cached rows are only reused when they were loaded for the current language
        // AppUtils holds the home cache: cachedCategories the provider rows, cachedEpg the hero
        // items, cachedLive the featured (banner) items, cachedMovies continue watching and
        // cachedSeries my list.
        @Suppress("UNCHECKED_CAST")
        val cachedRows = if (AppUtils.isCacheValid2(language)) AppUtils.cachedCategories as List<CachedRowData>? else null
        @Suppress("UNCHECKED_CAST")
        val cachedHeroItems = if (AppUtils.isCacheValid2(language)) AppUtils.cachedEpg as List<SearchResponse>? else null
        @Suppress("UNCHECKED_CAST")
        val cachedFeaturedItems = if (AppUtils.isCacheValid2(language)) AppUtils.cachedLive as List<SearchResponse>? else null
        // Continue watching and my list skip the language check, so they are used in whatever
        // language they were cached.
        @Suppress("UNCHECKED_CAST")
        val continueWatching = AppUtils.cachedMovies as List<SearchResponse>?
        @Suppress("UNCHECKED_CAST")
        val myList = AppUtils.cachedSeries as List<SearchResponse>?

        val hasCachedContent: Boolean
        // With valid cached rows the list is built at once: continue watching, then my list, then
        // the provider rows.
        if (cachedRows != null) {
            val rows = ArrayList<HomeRow>()
            if (!continueWatching.isNullOrEmpty()) {
                rows.add(
                    HomeRow(
                        getString(R.string.title_continue_watching),
                        continueWatching,
                        HomeNavigationAction(this, 2),
                        { item -> openItem(item) },
                        isLandscape = true
                    )
                )
            }
            if (!myList.isNullOrEmpty()) {
                val tabs = listOf(
                    getString(R.string.title_live_tv),
                    getString(R.string.prop_movie),
                    getString(R.string.prop_series)
                )
                val hasLive = myList.any { it.type == TvType.Live }
                val hasMovies = myList.any { it.type == TvType.Movie }
                val hasSeries = myList.any {
                    it.type == TvType.TvSeries || it.type == TvType.Anime || it.type == TvType.AsianDrama
                }
                // Tabs: 0 = live TV, 1 = movies, 2 = series
                val selectedTab = when {
                    // The first tab is the first type that has items, in the order live, movies,
                    // series. For example, a list with one movie and two series opens on tab 1 and
                    // shows the movie.
                    hasLive -> 0
                    hasMovies -> 1
                    hasSeries -> 2
                    else -> 0
                }
                val tabItems = when (selectedTab) {
                    0 -> myList.filter { it.type == TvType.Live }
                    1 -> myList.filter { it.type == TvType.Movie }
                    2 -> myList.filter {
                        it.type == TvType.TvSeries || it.type == TvType.Anime || it.type == TvType.AsianDrama
                    }
                    else -> emptyList()
                }
                // Only this first list is capped at 12 items; the lambda passed for tab switches
                // returns the whole filtered list.
                rows.add(
                    HomeRow(
                        getString(R.string.title_my_list),
                        tabItems.take(12),
                        HomeNavigationAction(this, 3),
                        HomeItemClickHandler(this, 4),
                        tabs,
                        selectedTab,
                        { tab ->
                            when (tab) {
                                // Any tab other than 0 or 1 maps to the series filter.
                                0 -> myList.filter { it.type == TvType.Live }
                                1 -> myList.filter { it.type == TvType.Movie }
                                else -> myList.filter {
                                    it.type == TvType.TvSeries || it.type == TvType.Anime ||
                                        it.type == TvType.AsianDrama
                                }
                            }
                        }
                    )
                )
            }
            rows.addAll(buildRows(cachedRows))
            homeAdapter.setRows(rows)
            // Featured items take priority over hero items. If both are empty, the hero adapter
            // keeps the items it already holds.
            if (!cachedFeaturedItems.isNullOrEmpty()) {
                heroAdapter.setItems(cachedFeaturedItems)
            } else if (!cachedHeroItems.isNullOrEmpty()) {
                heroAdapter.setItems(cachedHeroItems)
            }
            hasCachedContent = true
        } else {
            // Without cached rows, a non-empty personal list still counts as cached content and
            // suppresses the skeleton, even though no rows are added in this branch.
            hasCachedContent = !continueWatching.isNullOrEmpty() || !myList.isNullOrEmpty()
        }

        // The skeleton appears only when the adapter is empty and nothing was cached.
        // removeAllViews before inflating keeps repeated loads from stacking copies of the
        // skeleton.
        if (homeAdapter.rows.size == 0 && !hasCachedContent) {
            skeletonLayout.apply {
                visibility = View.VISIBLE
                removeAllViews()
                LayoutInflater.from(context).inflate(R.layout.layout_skeleton_home, this, true)
                runPulseAnimation()
            }
        }
        
        // The loader gets the language the cache was checked against, and the error view, which
        // may be null.
        contentJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            HomeRowsLoader(this@HomeFragment, language, errorStateView).run()
        }
    }

    /**
     * Maps each cached row to a HomeRow, choosing its see-all action by title and data. The
     * categories row is matched against the localized categories string. Rows with category data
     * open their page, and any other row gets no see-all action. A null onItemClick leaves taps to
     * the click callback that HomeAdapter was built with.
     */
    internal fun buildRows(cachedRows: List<CachedRowData>): List<HomeRow> {
        return cachedRows.map { row ->
            val onSeeAll: (() -> Unit)? = if (row.title == getString(R.string.title_categories)) {
                HomeNavigationAction(this, 0)
            } else if (!row.categoryData.isNullOrEmpty()) {
                // DownloadRow kind 9 opens the row's page in VodCategoryFragment.
                { DownloadRow(9, MainPageData(row.categoryData, row.title), this).invoke() }
            } else {
                null
            }
            // A category opens the live screen on it; the other rows use the adapter's click.
            val onItemClick = if (row.title == getString(R.string.title_categories)) HomeItemClickHandler(this, 1) else null
            @Suppress("UNCHECKED_CAST")
            HomeRow(row.title, row.items as List<SearchResponse?>, onSeeAll, onItemClick, isLandscape = false)
        }
    }
    
    /**
     * The item's url must parse as an integer channel id. "42" becomes 42, while a non-numeric url
     * returns before the overlay is shown.
     */
    fun findFavoriteChannel(item: SearchResponse) {
        val channelId = item.url.toIntOrNull() ?: return

        val loadingOverlay = view?.findViewById<View>(R.id.loading_overlay)
        loadingOverlay?.visibility = View.VISIBLE
        // ChannelSelectionCallback kind 6 hides the overlay and plays the channel on the UI thread.
        val onChannel = ChannelSelectionCallback(6, this, loadingOverlay)
        // The overlay is shown before the lookup starts and stays visible until the callback
        // handles the result.
        repository.findChannel(channelId) { channel, error -> onChannel(channel, error) }
    }

    fun openItem(item: SearchResponse) {
        // HomeItemClickHandler kind 0 asks for the PIN on a restricted item, then opens it.
        HomeItemClickHandler(this, 0).invoke(item)
    }
}
