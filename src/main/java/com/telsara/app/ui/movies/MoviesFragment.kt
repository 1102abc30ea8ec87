/*
 * Shows a grid of titles for one of four fixed tabs, with the data coming from the provider held
 * by ProviderFactory. onViewCreated builds the grid and the tabs and registers
 * TabSelectionListener. loadMovies resets the paging fields, empties the adapter and starts
 * LoadMoviesCoroutine on the IO dispatcher with this fragment, so results flow back through the
 * fields and views they share. onFiltersApplied, which comes from FilterListener (the filter
 * sheet), stores the new VodFilterState and reloads the tab at selectedTab.
 */
package com.telsara.app.ui.movies

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.telsara.app.R
import com.telsara.app.providers.MainAPI
import com.telsara.app.providers.MovieBoxProvider
import com.telsara.app.providers.ProviderFactory
import com.telsara.app.ui.LoadMoviesCoroutine
import com.telsara.app.ui.PaginationScrollListener
import com.telsara.app.ui.TabSelectionListener
import com.telsara.app.ui.widget.SkeletonLayout
import utils.SpacingDecoration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.data.download.DatabaseAction
import app.vod.MoviesAdapter
import app.vod.VodFilterState
import app.vod.ui.FilterListener
import vod.ClickHandler
import vod.TabItem

class MoviesFragment : Fragment(), FilterListener {
    lateinit var tabLayoutCategories: TabLayout
    lateinit var rvMovies: RecyclerView
    lateinit var skeletonLayout: SkeletonLayout
    lateinit var tvError: TextView
    lateinit var moviesAdapter: MoviesAdapter

    /**
     * Taken from ProviderFactory in onCreate, before any view exists, so it is ready when the
     * first load starts.
     */
    lateinit var provider: MainAPI

    /**
     * page, loading and lastPage together track paging and are reset together by loadMovies;
     * pageSize is fixed at 28 items per request.
     */
    var page = 1
    var loading = false
    var lastPage = false
    val pageSize = 28
    /**
     * onStateChanged reloads only while this is below tabs.size.
     */
    var selectedTab = 0
    var loadState = VodFilterState()

    /**
     * Each TabItem carries a label, a channel id and a type. Tabs are added in this order in
     * onViewCreated, so a tab's position is its index into this list.
     */
    val tabs = listOf(
            TabItem("Movies", "1", 1),
            TabItem("TV Shows", "2", 2),
            TabItem("Anime", "1006", 2),
            TabItem("Shorts", "7", 7)
    )

    companion object {
        fun newInstance(): MoviesFragment {
            return MoviesFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        provider = ProviderFactory.getProvider()
        // Set context for provider
        MovieBoxProvider.context = requireContext().applicationContext
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_movies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tabLayoutCategories = view.findViewById(R.id.tab_layout_categories)
        rvMovies = view.findViewById(R.id.rv_movies)
        skeletonLayout = view.findViewById(R.id.skeleton_layout)
        tvError = view.findViewById(R.id.tv_error)

        // The filter button and the retry button inside the error state view both use ClickHandler
        // with this fragment, each with its own integer argument.
        view.findViewById<ImageView>(R.id.btn_filter)?.setOnClickListener(ClickHandler(this, 0))

        val errorStateView = view.findViewById<View>(R.id.error_state_view)
        errorStateView?.findViewById<View>(R.id.btn_error_retry)?.setOnClickListener(ClickHandler(this, 1))

        // DatabaseAction kind 8 opens the clicked title, through the PIN check when restricted.
        moviesAdapter = MoviesAdapter(DatabaseAction(8, this))
        val metrics = resources.displayMetrics
        // Gives one column per 140 dp of screen width with a minimum of 3. For example, 1080 px at
        // density 2.75 is about 392 dp, which gives 2 and is raised to 3, while 1920 px at density
        // 2 is 960 dp, which gives 6.
        val spanCount = (metrics.widthPixels / metrics.density / 140).toInt()
        val finalSpanCount = if (spanCount < 3) 3 else spanCount
        val layoutManager = GridLayoutManager(context, finalSpanCount)
        rvMovies.layoutManager = layoutManager
        rvMovies.adapter = moviesAdapter
        rvMovies.setHasFixedSize(true)
        rvMovies.addItemDecoration(SpacingDecoration())
        rvMovies.addOnScrollListener(PaginationScrollListener(
                layoutManager,
                this,
                1
        ))

        tabLayoutCategories.removeAllTabs()
        // Adds one tab per entry in tabs, in list order, so tab positions line up with list
        // indices.
        tabs.forEach { tab ->
            val seasonTab = tabLayoutCategories.newTab()
            seasonTab.setText(tab.name)
            tabLayoutCategories.addTab(seasonTab)
        }

        // Set to -1 before the selection listener is attached, so no tab index is held until a
        // selection is made.
        selectedTab = -1
        tabLayoutCategories.clearOnTabSelectedListeners() // Clear existing listeners

        tabLayoutCategories.addOnTabSelectedListener(TabSelectionListener(2, this))
        // The first tab added is already selected, and selecting it again would only reselect it.
        tabLayoutCategories.selectTab(null)
        tabLayoutCategories.getTabAt(0)?.select()
    }

    /**
     * Stores the state first so the reload it triggers sees it, then reloads using the type and
     * channel id of the current tab.
     */
    override fun onFiltersApplied(filters: VodFilterState) {
        loadState = filters
        if (selectedTab < tabs.size) {
            val currentTab = tabs[selectedTab]
            loadMovies(currentTab.type, currentTab.channelId)
        }
    }

    /**
     * Hides any error first. The skeleton is shown only when the grid was already empty, because
     * the emptiness check runs before replaceItems clears the list; a reload over existing items
     * therefore keeps the grid visible instead of switching to the skeleton.
     */
    fun loadMovies(type: Int, channelId: String) {
        val errorStateView = view?.findViewById<View>(R.id.error_state_view)
        errorStateView?.visibility = View.GONE
        tvError.visibility = View.GONE
        if (moviesAdapter.itemCount == 0) {
            skeletonLayout.showGridSkeleton()
            rvMovies.visibility = View.GONE
        }

        // Starting again from page 1 with loading and lastPage cleared lets paging run for the
        // new tab even if the previous tab had reached its end.
        page = 1
        loading = false
        lastPage = false
        moviesAdapter.replaceItems(emptyList())

        // Runs on the IO dispatcher and receives errorStateView, which is null when the fragment
        // has no view.
        lifecycleScope.launch(Dispatchers.IO, block = LoadMoviesCoroutine(this, channelId, type, errorStateView))
    }

    /**
     * The page of tab that page already names, without the reset; PaginationScrollListener runs it
     * off the main thread after moving page on.
     */
    suspend fun loadMovies(tab: TabItem) = coroutineScope {
        LoadMoviesCoroutine(this@MoviesFragment, tab.channelId, tab.type, view?.findViewById(R.id.error_state_view)).invoke(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Any exception from this teardown call is swallowed, so leaving the screen does not crash
        // because of it.
        try {
            Glide.with(this).pauseRequests()
        } catch (ignored: Exception) {}
    }
}
