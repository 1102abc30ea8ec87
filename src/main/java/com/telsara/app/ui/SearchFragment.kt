/*
 * Searches live TV channels and VOD titles and shows the results as cards in a grid. With no
 * query, it shows hot channels for the live source or a first page of filtered VOD. Every load
 * increments requestCounter and captures the new value as its id, so that late responses from
 * older loads can be recognised and dropped. resetPaging and clearResults empty the page state and
 * the live caches before new results arrive. Searches need at least three characters, and
 * adult-content queries must pass a PIN check first. Views are bound in onViewCreated, and
 * onResume and onDestroyView rely on that having run.
 */
package com.telsara.app.ui

import androidx.lifecycle.lifecycleScope
import app.channels.ParentalControl
import app.data.download.DatabaseAction
import com.telsara.app.model.live.NetflyPlayUrl
import kotlinx.coroutines.launch

class SearchFragment : androidx.fragment.app.Fragment(), app.vod.ui.FilterListener {

    val channelRepository = app.live.LiveRepository()
    /**
     * Current text of the box; the hot-channel callbacks discard their results once this is
     * non-empty.
     */
    var query: String = ""
    /**
     * search lets an adult-content query through without the PIN prompt only when the query equals
     * this value.
     */
    var lastQueryTried: String? = null
    /**
     * 0 selects live results and 1 selects VOD; it comes from the arguments and drives the chip
     * selection and the filter button's visibility.
     */
    var filterId: Int = 0
    /**
     * Each load increments this and keeps the new value as its id; the hot-channel callback
     * returns early when its id no longer matches, so a slow older response cannot overwrite a
     * newer one.
     */
    var requestCounter: Long = 0L
    /**
     * Page number, starting at 1; fetchPage copies it before launching, so later changes do not
     * affect a request already running.
     */
    var page: Int = 1
    val pageSize: Int = 20
    /**
     * Set by fetchPage and by search for pages after the first; cleared by every reset.
     */
    var loadingMore: Boolean = false
    var searchJob: kotlinx.coroutines.Job? = null

    lateinit var searchView: androidx.appcompat.widget.SearchView
    lateinit var recyclerView: androidx.recyclerview.widget.RecyclerView
    lateinit var skeletonLayout: com.telsara.app.ui.widget.SkeletonLayout
    lateinit var adapter: app.vod.MoviesAdapter
    lateinit var layoutEmpty: android.view.View
    lateinit var emptyIcon: android.widget.ImageView
    lateinit var emptyTitle: android.widget.TextView
    lateinit var emptySubtitle: android.widget.TextView
    lateinit var emptyCta: android.widget.TextView
    lateinit var sourceChips: com.google.android.material.chip.ChipGroup
    lateinit var liveChip: com.google.android.material.chip.Chip
    lateinit var vodChip: com.google.android.material.chip.Chip
    // Live results as Channel rows (buildSearchPlayback's fallback list when pool is empty)
    val cachedItems = mutableListOf<com.telsara.app.model.Channel>()
    // Live results keyed by the channel id string
    val cacheMap = mutableMapOf<String, com.telsara.app.model.Channel>()
    // The items on screen, page after page
    val cache = mutableListOf<com.telsara.app.providers.SearchResponse>()
    // Raw live results, with their server lists
    val pool = mutableListOf<com.telsara.app.model.live.NetflyChannel>()
    var filter = app.vod.VodFilterState()
    /**
     * Stays true until a non-empty hot-channel list arrives; the empty-state CTA only reloads
     * while it is true.
     */
    var needsReload = true
    var bannerWebView: android.webkit.WebView? = null

    /**
     * Lazy because it needs an attached context; it is first read in onViewCreated.
     */
    val isTv: Boolean by lazy {
        (requireContext().resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
            android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Inner EditText of the SearchView, found by the appcompat id; it must not be read before
     * searchView is assigned, and it is null if that id is absent.
     */
    val inputField: android.widget.EditText? by lazy {
        searchView.findViewById<android.widget.EditText>(androidx.appcompat.R.id.search_src_text)
    }

    /**
     * Drops the paged items, then reruns page 1 for a query of at least 3 characters; otherwise it
     * reloads the default list, which for VOD is the first filtered page.
     */
    override fun onFiltersApplied(f: app.vod.VodFilterState) {
        filter = f
        resetPaging()
        if (query.length >= 3) search(1, query) else loadHotChannels()
    }

    override fun onCreate(args: android.os.Bundle?) {
        super.onCreate(args)
        query = getArguments()?.getString("arg_query") ?: ""
        // Without the argument, the current value (0, live) is kept.
        filterId = getArguments()?.getInt("arg_filter_id", filterId) ?: filterId
        // Done before any search is started from this fragment.
        com.telsara.app.providers.MovieBoxProvider.setContext(requireContext())

        channelRepository.searchChannels("") { _, _ -> }
    }

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View {
        val v = inflater.inflate(com.telsara.app.R.layout.fragment_search, container, false)

        return v
    }

    override fun onDestroyView() {
        // The running job is cancelled before the views it updates are torn down.
        searchJob?.cancel()
        searchJob = null
        skeletonLayout.hide()
        hideEmptyState()
        bannerWebView?.run {
            stopLoading()
            loadUrl("about:blank")
            clearHistory()
            removeAllViews()
            destroy()
        }
        bannerWebView = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // adapter is lateinit, so this assumes onViewCreated has run; when results exist, the grid
        // is shown instead of the skeleton or the empty state.
        if (adapter.itemCount > 0) {
            recyclerView.visibility = android.view.View.VISIBLE
            hideEmptyState()
            skeletonLayout.hide()
        }
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchView = view.findViewById(com.telsara.app.R.id.search_view)
        recyclerView = view.findViewById(com.telsara.app.R.id.recycler_view_results)
        skeletonLayout = view.findViewById(com.telsara.app.R.id.skeleton_layout)
        layoutEmpty = view.findViewById(com.telsara.app.R.id.layout_empty_state)
        emptyIcon = view.findViewById(com.telsara.app.R.id.empty_icon)
        emptyTitle = view.findViewById(com.telsara.app.R.id.empty_title)
        emptySubtitle = view.findViewById(com.telsara.app.R.id.empty_subtitle)
        emptyCta = view.findViewById(com.telsara.app.R.id.empty_cta)
        sourceChips = view.findViewById(com.telsara.app.R.id.search_source_chips)
        liveChip = view.findViewById(com.telsara.app.R.id.chip_search_live)
        vodChip = view.findViewById(com.telsara.app.R.id.chip_search_vod)
        val filterBtn: android.widget.ImageView? = view.findViewById(com.telsara.app.R.id.btn_filter)
        // The filter button opens the VOD filter sheet (SearchClickListener mode 0); the sheet
        // hands the applied filters back through onFiltersApplied.
        filterBtn?.setOnClickListener(SearchClickListener(this, 0))

        emptyCta.setOnClickListener { if (needsReload) loadHotChannels() }

        val vlcLaunch = DatabaseAction(4, this)
        adapter = app.vod.MoviesAdapter(vlcLaunch)
        val metrics = resources.displayMetrics
        val cardDp = 140f
        // Screen width in dp divided by the 140 dp card width, with at least 3 columns. A 1080 px
        // screen at density 2.625 is about 411 dp, which gives 2 columns, raised to 3; a 1920 px
        // screen at density 2 is 960 dp, which gives 6 columns.
        val columns = ((metrics.widthPixels / metrics.density) / cardDp).toInt().coerceAtLeast(3)
        recyclerView.layoutManager = androidx.recyclerview.widget.GridLayoutManager(context, columns)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.addOnScrollListener(SearchScrollListener(this))

        // Any filterId other than 1 selects the live chip.
        val chipId = if (filterId == 1) com.telsara.app.R.id.chip_search_vod else com.telsara.app.R.id.chip_search_live
        sourceChips.check(chipId)
        filterBtn?.visibility = if (filterId == 1) android.view.View.VISIBLE else android.view.View.GONE

        // Switches between live (0) and VOD (1) results and reloads them
        fun selectSource(newFilterId: Int) {
            filterBtn?.visibility = if (newFilterId == 1) android.view.View.VISIBLE else android.view.View.GONE
            // The filter button is updated even when the source is unchanged; the early return
            // avoids a reload when the same chip is checked again.
            if (newFilterId == filterId) return
            filterId = newFilterId
            clearResults()
            // search(1, …) resets the page itself; only the default-list path needs resetPaging
            // first.
            if (query.length >= 3) {
                search(1, query)
                return
            }
            resetPaging()
            loadHotChannels()
        }

        sourceChips.setOnCheckedStateChangeListener { _, checkedIds ->
            selectSource(if (checkedIds.contains(com.telsara.app.R.id.chip_search_vod)) 1 else 0)
        }

        // SearchQueryListener keeps query in step with the box (the results' handlers compare it),
        // debounces typing and goes back to the hot channels when the box is cleared.
        searchView.setOnQueryTextListener(SearchQueryListener(this))

        // On TV, the D-pad focus is wired between the chips, the search box, the filter button and
        // the grid.
        if (isTv) {
            inputField?.apply {
                isFocusable = true; isFocusableInTouchMode = true
                nextFocusUpId = com.telsara.app.R.id.chip_search_live
                nextFocusDownId = com.telsara.app.R.id.recycler_view_results
                // Gaining focus opens the soft keyboard.
                onFocusChangeListener = android.view.View.OnFocusChangeListener { _, h -> if (h) { openKeyboard(this) } }
                setOnClickListener { isFocusable = true; isFocusableInTouchMode = true; requestFocus(); openKeyboard(this) }
                setOnKeyListener { _, kc, ev ->
                    if (kc == android.view.KeyEvent.KEYCODE_DPAD_DOWN && ev.action == android.view.KeyEvent.ACTION_UP) { recyclerView.requestFocus(); true }
                    else if ((kc == android.view.KeyEvent.KEYCODE_ENTER || kc == android.view.KeyEvent.KEYCODE_BUTTON_A) && ev.action == android.view.KeyEvent.ACTION_UP) {
                        hideKeyboard()
                        val t = (searchView.query ?: "").toString().trim()
                        if (t.length > 2) search(1, t)
                        true
                    } else false
                }
            }
            searchView.setOnFocusChangeListener { _, f -> if (f) openKeyboard(inputField) }
            liveChip.apply { nextFocusRightId = com.telsara.app.R.id.chip_search_vod }
            vodChip.apply { nextFocusLeftId = com.telsara.app.R.id.chip_search_live }
            liveChip.nextFocusDownId = com.telsara.app.R.id.search_view
            vodChip.nextFocusDownId = com.telsara.app.R.id.search_view
            // The filter button's neighbour toward the search box is set on the right side in RTL
            // layouts and on the left side otherwise.
            getView()?.findViewById<android.widget.ImageView>(com.telsara.app.R.id.btn_filter)?.let { fb ->
                fb.isFocusable = true
                
                val dir = fb.resources.configuration.layoutDirection
                if (dir == android.view.View.LAYOUT_DIRECTION_RTL) fb.nextFocusRightId = com.telsara.app.R.id.search_view
                else fb.nextFocusLeftId = com.telsara.app.R.id.search_view
                // Returns true only for the release of D-pad down, so only that event is consumed
                // here.
                fb.setOnKeyListener { _, kc, ev -> kc == android.view.KeyEvent.KEYCODE_DPAD_DOWN && ev.action == android.view.KeyEvent.ACTION_UP }
            }
            recyclerView.isFocusable = true
            recyclerView.setNextFocusUpId(com.telsara.app.R.id.search_view)
            recyclerView.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
            recyclerView.isNestedScrollingEnabled = false
        } else {
            recyclerView.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS)
        }

        // A query from the arguments fills the box without submitting it and loads page 1; a query
        // of 1 or 2 characters loads nothing because search ignores it.
        if (query.isNotEmpty()) { searchView.setQuery(query, false); search(1, query) } else { resetPaging(); loadHotChannels() }

        bannerWebView = view.findViewById(com.telsara.app.R.id.banner_webview)
        com.telsara.app.util.BannerHelper.loadBanner(bannerWebView)
    }

    /**
     * Clears only the on-screen item list; the live caches are cleared by clearResults, and
     * callers combine the two as needed.
     */
    fun resetPaging() {
        page = 1
        needsReload = true
        loadingMore = false
        cache.clear()
    }

    fun clearResults() {
        cachedItems.clear()
        pool.clear()
        cacheMap.clear()
    }

    fun hideEmptyState() { layoutEmpty.visibility = android.view.View.GONE }

    /**
     * The title string is formatted with the current query; the CTA label switches to clearing
     * filters when any filter differs from its default.
     */
    fun showEmptyState(titleRes: Int, subtitleRes: Int, showCta: Boolean) {
        skeletonLayout.hide()
        layoutEmpty.visibility = android.view.View.VISIBLE
        emptyIcon.setImageResource(com.telsara.app.R.drawable.ic_search_off)
        emptyIcon.alpha = 0.35f
        emptyTitle.text = getString(titleRes, (if (query.isEmpty()) "" else query))
        emptySubtitle.text = getString(subtitleRes)
        emptyCta.visibility = if (showCta) android.view.View.VISIBLE else android.view.View.GONE
        emptyCta.text = if (hasActiveFilter(filter)) getString(com.telsara.app.R.string.empty_cta_clear_filters) else getString(com.telsara.app.R.string.empty_cta_try_search)
    }

    private fun openKeyboard(edit: android.widget.EditText?): Unit {
        val ctx = context ?: return
        val imm = ctx.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        edit?.let { imm.showSoftInput(it, 0) }
    }

    fun hideKeyboard(): Unit {
        val ctx = context ?: return
        val imm = ctx.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        inputField?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * Loads the default list for the current source. The skeleton is shown only when the grid is
     * empty; on phones the old items are cleared at once, while on TV they stay until the new list
     * replaces them.
     */
    fun loadHotChannels() {
        requestCounter++
        val id = requestCounter
        searchJob?.cancel()
        recyclerView.visibility = android.view.View.VISIBLE
        hideEmptyState()
        clearResults()
        if (adapter.itemCount == 0) skeletonLayout.showGridSkeleton() else skeletonLayout.hide()
        if (!isTv) adapter.replaceItems(emptyList())
        needsReload = true
        loadingMore = false
        page = 1

        when (filterId) {
            0 -> {
                
                val svc = channelRepository.apiService
                svc.getHotChannels(20, null).enqueue(app.live.ChannelListCallback { channels, _ ->
                    if (id != requestCounter || query.isNotEmpty()) return@ChannelListCallback
                    // Hot channels are shown as live cards, mapped the way SearchResultsHandler
                    // maps search results.
                    val items = channels.orEmpty().map {
                        com.telsara.app.providers.SearchResponse(it.name, it.id.toString(), com.telsara.app.providers.TvType.Live, it.logo?.let { logo -> cleanUrl(logo) })
                    }
                    // lifecycleScope runs on the main thread, so the views can be updated here.
                    searchJob = lifecycleScope.launch {
                        if (id != requestCounter || query.isNotEmpty()) return@launch
                        // An empty list shows the no-results state without a CTA and leaves
                        // needsReload true.
                        if (items.isEmpty()) {
                            skeletonLayout.hide(); layoutEmpty.visibility = android.view.View.VISIBLE
                            recyclerView.visibility = android.view.View.GONE
                            showEmptyState(com.telsara.app.R.string.no_results_message, com.telsara.app.R.string.no_results_hint, false)
                        } else {
                            layoutEmpty.visibility = android.view.View.GONE
                            recyclerView.visibility = android.view.View.VISIBLE
                            cache.addAll(items)
                            adapter.replaceItems(items)
                            skeletonLayout.hide()
                            needsReload = false
                        }
                    }
                })
            }
            // VOD passes the filter's type value where fetchPage expects the query.
            1 -> fetchPage(id, filter.getTypeValue())
        }
    }

    /**
     * Copies the source, page and filter before switching to the IO dispatcher, so changes made
     * while the request runs do not leak into it; the caller's id goes along for the staleness
     * checks.
     */
    fun fetchPage(id: Long, query: String) {
        val sourceId = filterId
        val p = page
        val filterSnapshot = filter
        loadingMore = true
        searchJob = lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            SearchSuspendLambda(filterSnapshot, query, p, this@SearchFragment, id, sourceId).run()
        }
    }

    /**
     * resetPage 1 starts a new search and clears the earlier results; a larger value keeps them
     * and only marks loadingMore. For example, search(2, "abc") increments requestCounter without
     * cancelling the current job.
     */
    fun search(
        resetPage: Int,
        query: String
    ) {
        if (query.length < 3) return
        // An adult-content query that differs from lastQueryTried cancels the current job and
        // waits for the PIN; SearchQueryAction gets the query and page so it can continue
        // afterwards.
        val nsfw = ParentalControl.isAdultContent(query)
        if (nsfw && query != lastQueryTried) { 
            searchJob?.cancel()
            // Without a context there is no PIN prompt and no search.
            val ctx = context ?: return
            ParentalControl.requirePin(ctx, true, SearchQueryAction(this, query, resetPage))
            return
        }
        // filterId and filter are copied before the IO launch, so the search uses the values in
        // effect when it was started.
        val filterId = this.filterId
        val filter = this.filter
        requestCounter++
        val id = requestCounter
        if (resetPage == 1) {
            searchJob?.cancel()
            page = 1
            recyclerView.visibility = android.view.View.VISIBLE
            hideEmptyState()
            clearResults()
            needsReload = true
            if (adapter.itemCount == 0) skeletonLayout.showGridSkeleton() else skeletonLayout.hide()
        }
        loadingMore = resetPage > 1
        searchJob = lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            runSearch(filterId, resetPage, this@SearchFragment, query, filter, id, query)
        }
    }

    companion object {
        // Removes backticks and double quotes, then trims
        fun cleanUrl(url: String): String {
            // For example, a value of " `abc` " becomes "abc".
            return url.replace("`", "").replace("\"", "").trim()
        }

        // True when any filter differs from its default
        fun hasActiveFilter(state: app.vod.VodFilterState): Boolean {
            // Each field is compared with the literal "All", so any other value counts as an
            // active filter.
            return state.type != "All" || state.genre != "All" || state.country != "All" ||
                state.year != "All" || state.classify != "All" || state.sort != "All"
        }

        fun firstPlayableUrl(urls: List<NetflyPlayUrl>?): String? {
            // A null list counts as empty, which returns null. The list is sorted ascending by
            // useP2P in a stable sort, and the first entry with a non-blank playUrl wins.
            val url = (urls ?: emptyList()).sortedBy { it.useP2P }
                .firstOrNull { !it.playUrl.isNullOrBlank() }
            return url?.playUrl?.let { cleanUrl(it) }
        }

        /**
         * Sets only the query, so filterId stays 0 and the fragment opens on live results.
         */
        fun newInstance(query: String): SearchFragment {
            return SearchFragment().apply {
                arguments = android.os.Bundle().apply {
                    putString("arg_query", query)
                }
            }
        }

        /**
         * With the default empty query, the fragment opens on the chosen source's default list.
         */
        fun newInstanceWithFilter(filterId: Int, query: String = ""): SearchFragment {
            return SearchFragment().apply {
                arguments = android.os.Bundle().apply {
                    putString("arg_query", query)
                    putInt("arg_filter_id", filterId)
                }
            }
        }
    }
}
