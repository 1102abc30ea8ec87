/*
 * Shows the user's favourites in a grid split by category tabs, with an empty state for each
 * category. onViewCreated builds the tabs from categories, selects the first one, sets up the grid
 * sized by form factor and calls loadFavorites. loadFavorites shows a skeleton and runs
 * fetchFavorites on the IO dispatcher. The three per-category lists are kept in fields, and
 * refreshFavorites picks the one that matches selectedCategory.tvType and pushes it into the
 * single shared adapter.
 */
package com.telsara.app.ui

import app.vod.MoviesAdapter
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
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
import com.google.android.material.tabs.TabLayout
import com.telsara.app.R
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.widget.SkeletonLayout
import com.telsara.app.util.FormFactor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.db.tasks.ContentRepository

class FavoritesFragment : Fragment() {

    lateinit var rvFavorites: RecyclerView
    lateinit var skeletonLayout: SkeletonLayout
    private lateinit var tvError: TextView
    private lateinit var layoutEmptyState: View
    private lateinit var emptyIcon: ImageView
    private lateinit var emptyTitle: TextView
    private lateinit var emptySubtitle: TextView
    private lateinit var emptyCta: TextView
    /**
     * The lazy runs FavoritesTabsFactory case 0 once, on the first read of repository.
     */
    private val favoriteItemsLazy = lazy(FavoritesTabsFactory(this, 0))
    private lateinit var favoritesAdapter: MoviesAdapter

    // Per-category data
    var favoriteMovies: List<Any> = emptyList()
    var favoritesMap: Map<String, String?> = emptyMap()
    var favoriteSeries: List<Any> = emptyList()
    var favoriteLiveTv: List<Any> = emptyList()
    /** The films' and series' favourites store, built on first use (FavoritesTabsFactory 0). */
    val repository: ContentRepository get() = favoriteItemsLazy.value as ContentRepository
    /** Loads a live favorite's channel by id when it is not in the favorites playlist. */
    val liveRepository = app.live.LiveRepository()
    /**
     * Case 1 of the same factory supplies the tab list. It is built once on first access and must
     * not be empty, since onViewCreated reads categories[0].
     */
    @Suppress("UNCHECKED_CAST")
    internal val categories: List<FavoriteCategory> by lazy { FavoritesTabsFactory(this, 1)() as List<FavoriteCategory> }
    /**
     * This is assigned in onViewCreated. refreshFavorites reads it, so calling refreshFavorites
     * before the view is created throws UninitializedPropertyAccessException.
     */
    internal lateinit var selectedCategory: FavoriteCategory

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize views
        rvFavorites = view.findViewById(R.id.rv_movies)
        skeletonLayout = view.findViewById(R.id.skeleton_layout)
        tvError = view.findViewById(R.id.tv_error)
        layoutEmptyState = view.findViewById(R.id.layout_empty_state)
        emptyIcon = view.findViewById(R.id.empty_icon)
        emptyTitle = view.findViewById(R.id.empty_title)
        emptySubtitle = view.findViewById(R.id.empty_subtitle)
        emptyCta = view.findViewById(R.id.empty_cta)

        // Set page title in header
        view.findViewById<TextView>(R.id.tv_header_title)?.apply {
            text = getString(R.string.details_title_my_list)
        }

        // Setup category tabs
        selectedCategory = categories[0]
        // Tabs are added in the order of categories, so a tab's position matches its index in
        // categories.
        val tabsLayout = view.findViewById<TabLayout>(R.id.tabs_categories)
        categories.forEach { cat ->
            val tab = tabsLayout.newTab()
            tab.setText(cat.label)
            tabsLayout.addTab(tab)
        }
        tabsLayout.addOnTabSelectedListener(TabSelectionListener(0, this))
        val isTvMode = try {
            val uiModeManager =
                requireContext().getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }

        // Key listeners are attached only in TV mode: FavoritesKeyListener case 0 handles the tabs
        // and case 1 handles the grid.
        if (isTvMode) {
            // D-pad handling on the tabs for TV
            tabsLayout.setOnKeyListener(FavoritesKeyListener(this, 0))
        }

        // Make tabs focusable for D-pad navigation
        for (i in 0 until tabsLayout.tabCount) {
            // The TabLayout's first child is the strip holding one view per tab, so child i is tab
            // i's view; the safe cast skips the step if that child is not a ViewGroup.
            val childView = (tabsLayout.getChildAt(0) as? ViewGroup)?.getChildAt(i)
            childView?.isFocusable = true
            // Tabs are focusable only outside touch mode, so D-pad users can move onto a tab while
            // a tap does not leave it focused.
            childView?.isFocusableInTouchMode = false
        }

        // One adapter serves every category, and FavoritesItemHandler cases 0 and 1 are its two
        // item callbacks.
        favoritesAdapter = MoviesAdapter(
            FavoritesItemHandler(this, 0),
            FavoritesItemHandler(this, 1),
            false,
            false
        )

        // Use Grid layout for favorites
        val spanCount = when (FormFactor.of(requireContext())) {
            FormFactor.TV -> 7
            FormFactor.TABLET -> 5
            FormFactor.PHONE -> 3
        }
        rvFavorites.layoutManager = GridLayoutManager(context, spanCount)
        rvFavorites.adapter = favoritesAdapter

        // D-pad handling on the grid for TV
        if (isTvMode) {
            rvFavorites.setOnKeyListener(FavoritesKeyListener(this, 1))
        }

        loadFavorites()
    }

    /**
     * The error and empty views are reset first so that an earlier result does not show through;
     * the skeleton stays until refreshFavorites hides it.
     */
    fun loadFavorites() {
        // Show skeleton, hide everything else
        skeletonLayout.showListSkeleton()
        tvError.visibility = View.GONE
        layoutEmptyState.visibility = View.GONE

        lifecycleScope.launch(Dispatchers.IO) {
            fetchFavorites()
        }
    }

    /**
     * The card's secondary action: takes the item out of the favourites (FavoriteStore for a live
     * channel, the repository for the rest), then tells and refreshes on Main (SwitchingCoroutine
     * case 0).
     */
    suspend fun processFavorite(item: SearchResponse) {
        // coroutineScope suspends until SwitchingCoroutine and every child it starts have
        // finished, so the caller resumes only after the removal and the refresh.
        coroutineScope { SwitchingCoroutine(this@FavoritesFragment, item, 0).invoke(this) }
    }

    fun refreshFavorites() {
        // Categories other than movie, series and live fall through to an empty list and so show
        // the empty state.
        val list: List<Any> = when (selectedCategory.tvType) {
            TvType.Movie -> favoriteMovies
            TvType.TvSeries -> favoriteSeries
            TvType.Live -> favoriteLiveTv
            else -> emptyList()
        }
        skeletonLayout.hide()
        // Only SearchResponse entries reach the adapter; any other entries in the list are
        // dropped.
        favoritesAdapter.replaceItems(list.filterIsInstance<SearchResponse>())
        // Every category uses the same empty-state layout, with the favourite-border icon dimmed
        // to 35 percent opacity and the call-to-action hidden.
        if (list.isEmpty()) {
            layoutEmptyState.visibility = View.VISIBLE
            emptyIcon.setImageResource(R.drawable.ic_favorite_border_white_24dp)
            emptyIcon.alpha = 0.35f
            emptyTitle.text = getString(R.string.empty_favorites_title)
            emptySubtitle.text = getString(R.string.empty_favorites_subtitle)
            emptyCta.visibility = View.GONE
        } else {
            layoutEmptyState.visibility = View.GONE
        }
    }
}
