/*
 * Hosts a browse screen that stacks a hero carousel, chip rows and a poster grid in one
 * RecyclerView through a ConcatAdapter. onCreate picks the content provider from the channel id,
 * onViewCreated builds the adapters and the grid, and onResume calls loadData once per view.
 * loadData fills the hero from the provider's featured list on an IO coroutine and posts the
 * result on the main thread, sets static chips for a few channels, and restores grid rows from
 * PageStateCache when that cache is valid. The scroll listener reads the loading and reachedEnd
 * flags that loadData resets, so both paths share that paging state.
 */
package com.telsara.app.ui

import app.vod.CategoryChip
import adapters.ChipAdapter
import com.telsara.app.ui.movies.MoviesAdapter
import app.vod.VodFilterState
import app.vod.VodHeaderAdapter
import android.app.UiModeManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.providers.MainAPI
import com.telsara.app.providers.MovieBoxProvider
import com.telsara.app.providers.ProviderFactory
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.home.HeroAdapter
import com.telsara.app.ui.movies.MovieDetailsFragment
import com.telsara.app.ui.widget.SkeletonLayout
import app.db.tasks.ContentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.PageStateCache
import utils.SpacingDecoration

class VodBrowseFragment : Fragment() {

    /**
     * The three views are bound in onViewCreated, so loadData must not run before the view exists
     * or these lateinit reads throw.
     */
    lateinit var rvContent: RecyclerView
    lateinit var skeletonLayout: SkeletonLayout
    lateinit var tvError: TextView
    
    /**
     * Falls back to "1" when no argument is given, which selects the default provider and the
     * movie genre chips.
     */
    var channelId: String = "1"
    lateinit var provider: MainAPI
    
    // Adapters for Concat
    lateinit var moviesAdapter: MoviesAdapter
    lateinit var heroAdapter: HeroAdapter
    lateinit var chipsAdapter: ChipAdapter
    lateinit var sortHeaderAdapter: VodHeaderAdapter
    
    /**
     * loading and reachedEnd gate the scroll listener, and loadData resets both to false on every
     * path.
     */
    var loading = false
    var page = 1
    var sortLabel: String = "Latest"
    val pageSize: Int = 28
    var reachedEnd = false
    var pagingState = VodFilterState()

    var excludedUrls: Set<String> = emptySet()

    var watchStore: ContentRepository? = null
    /**
     * Ensures one automatic load per view, because onResume runs on every return to the screen but
     * onDestroyView clears the flag.
     */
    var loadStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channelId = arguments?.getString(ARG_CHANNEL_ID, "1") ?: "1"
        arguments?.getString(ARG_TITLE, "")

        // Channel ids "1|7" and "7" use the shorts provider, and every other id uses the default
        // provider.
        provider = when (channelId) {
            "1|7", "7" -> ProviderFactory.getShortsProvider()
            else -> ProviderFactory.getProvider()
        }

        // Both calls use requireContext, which only works once the fragment is attached, and
        // onCreate runs after attach.
        MovieBoxProvider.setContext(requireContext())
        watchStore = ContentRepository(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vod_browse, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Sets the flag before loading so that another onResume while this view lives does not
        // start a second load.
        if (!loadStarted) {
            loadStarted = true
            loadData(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the flag makes the next onResume after a new view is created load again. The
        // Glide call is wrapped so that a failure while tearing down is ignored.
        loadStarted = false
        try { com.bumptech.glide.Glide.with(this).pauseRequests() } catch (_: Exception) {}
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvContent = view.findViewById(R.id.rv_content)
        skeletonLayout = view.findViewById(R.id.skeleton_layout)
        tvError = view.findViewById(R.id.tv_error)

        // Clicks
        val onItemClick: (SearchResponse) -> Unit = { item ->
            (activity as? MainActivity)?.showFragment(MovieDetailsFragment.newInstance(item.url, item.providerName), true)
        }
        // Play and plain item clicks open the same detail screen with the item's provider.
        val onPlayClick: (SearchResponse) -> Unit = { item ->
            (activity as? MainActivity)?.showFragment(MovieDetailsFragment.newInstance(item.url, item.providerName), true)
        }
        val onInfoClick: (SearchResponse) -> Unit = { _ ->
            Toast.makeText(requireContext(), "More Info coming soon", Toast.LENGTH_SHORT).show()
        }

        // 1. Hero Adapter
        heroAdapter = HeroAdapter(onItemClick).apply {
            onHeroClick = onPlayClick
            onHeroLongClick = onInfoClick
        }

        // 2. Chips Adapter (Genres)
        // A genre or network chip opens its filtered list (VodBrowseCallbacks 3).
        chipsAdapter = ChipAdapter { item -> VodBrowseCallbacks(this, 3).invoke(item) }

        // 3. Sort Header Adapter: the Latest / Popular tabs; a tab reloads the grid in its order
        // (VodBrowseCallbacks 4).
        sortHeaderAdapter = VodHeaderAdapter(VodBrowseCallbacks(this, 4), 0).apply { setVisible(true) }
        
        // 4. Main Grid Adapter
        moviesAdapter = MoviesAdapter(onItemClick)

        // 5. Concat
        val concatAdapter = ConcatAdapter(heroAdapter, chipsAdapter, sortHeaderAdapter, moviesAdapter)

        val displayMetrics = resources.displayMetrics
        // Counts how many roughly 140 dp columns fit across the screen, with at least 3. For
        // example, 1080 px at density 2.625 is about 411 dp, and 411 / 140 = 2.94 gives 2, which
        // is raised to 3. At 1920 px and density 1.0, 1920 / 140 = 13.7 gives 13 columns.
        val spanCount = (displayMetrics.widthPixels / displayMetrics.density / 140).toInt().coerceAtLeast(3)
        val layoutManager = GridLayoutManager(context, spanCount)

        // Full width spans
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // ConcatAdapter positions run through hero, chips, sort header and then movies in that
            // order, so the running totals of item counts place each position. With 1 hero, 1 chip
            // row and 1 header, positions 0 to 2 fill the full row and position 3 onward takes one
            // column each.
            override fun getSpanSize(position: Int): Int {
                val heroCount = heroAdapter.itemCount
                val chipsCount = chipsAdapter.itemCount
                val headerCount = sortHeaderAdapter.itemCount

                return if (position < heroCount) {
                    spanCount // Hero
                } else if (position < heroCount + chipsCount) {
                    spanCount // Chips
                } else if (position < heroCount + chipsCount + headerCount) {
                    // The sort header takes the full width on both the cached and skeleton paths.
                    spanCount
                } else {
                    1 // Movies
                }
            }
        }

        rvContent.layoutManager = layoutManager
        rvContent.adapter = concatAdapter
        rvContent.setHasFixedSize(false)
        rvContent.addItemDecoration(SpacingDecoration())
        
        // On TV, the items get focus before the list itself.
        val isTV = try { (requireContext().getSystemService(android.content.Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION } catch (_: Exception) { false }
        if (isTV) rvContent.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        rvContent.addOnScrollListener(PaginationScrollListener(layoutManager, this, 0))

        lifecycleScope.launch { }
    }

    /**
     * Plays an item as this screen plays one: through its detail screen, opened with the item's
     * provider, as the hero's play click does (VodBrowseCallbacks 0 after the PIN check).
     */
    fun playContent(item: SearchResponse) {
        (activity as? MainActivity)?.showFragment(MovieDetailsFragment.newInstance(item.url, item.providerName), true)
    }

    /**
     * VodBrowseCallbacks 1 and 2 run this off the main thread. The detail screen loads the details
     * and picks the source, so chooseBest does not change what opens here.
     */
    suspend fun loadDetailsAndPlay(item: SearchResponse, chooseBest: Boolean) =
        withContext(Dispatchers.Main) { playContent(item) }

    /**
     * The scroll-driven load of the next page (page is already advanced): PaginationScrollListener
     * calls it off the main thread, and HomeContentLoader appends the page or gives the page back.
     */
    suspend fun loadNextPage() = coroutineScope { HomeContentLoader(this@VodBrowseFragment, 3).invoke(this) }

    // True for purely numeric ids longer than six digits.
    fun isLongNumericId(value: String): Boolean {
        // The regex rejects empty and non-digit strings, and the length test then needs at least
        // seven digits. "1234567" passes, while "123456" and "12a4567" fail.
        return Regex("^\\d+$").matches(value) && value.length > 6
    }

    /**
     * Parameter append is true when the sort tabs reload the list (VodBrowseCallbacks 4): the
     * channel's cached pages are dropped and page 1 loads again. onResume passes false.
     */
    fun loadData(append: Boolean) {
        tvError.visibility = View.GONE

        // Populate Hero (using the provider's "Featured" method)
        lifecycleScope.launch(Dispatchers.IO) {
            // Any provider exception gives an empty hero list, so the hero is
            // cleared instead of the coroutine failing.
            val featured = try { provider.getFeaturedShows() } catch (e: Exception) { emptyList() }
            // Adapter updates must run on the main thread, so the result computed on IO is posted
            // back.
            withContext(Dispatchers.Main) {
                heroAdapter.setItems(featured)
            }
        }

        // Chips are rebuilt only on a non-append load. Channel "2" gets image chips flagged true,
        // channels "1006" and "1" get text-only genre chips, and any other channel gets an empty
        // list.
        if (!append) {
            // Static genre / network chips
            val genres = mutableListOf<CategoryChip>()
            if (channelId == "2") { // TV networks
                genres.add(CategoryChip("213", "Netflix", true, "/wwemzKWzjKYJFfCeiB57q3r4Bcm.png"))
                genres.add(CategoryChip("1024", "Amazon", true, "/w7HfLNm9CWwRmAMU58udl2L7We7.png"))
                genres.add(CategoryChip("2739", "Disney+", true, "/1edZOYAfoyZyZ3rklNSiUpXX30Q.png"))
                genres.add(CategoryChip("49", "HBO", true, "https://m.media-amazon.com/images/M/MV5BMTdjYjdjMWItZmRiOS00NDQwLThiMjUtNmVjZTk3MzhlODhjXkEyXkFqcGc@._V1_QL75_UY281_CR31,0,500,281_.jpg"))
                genres.add(CategoryChip("2552", "Apple TV+", true, "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcQW7ggsBfpu3pHfQ0sGq9PHBqyHH7mRH_Sc01Q2iD9w7w&s"))
                genres.add(CategoryChip("174", "AMC", true, "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcRc01HemchiOnnp8KWQ-jST8GQS4JGPzHOEF6izyj3gEQ&s"))
                genres.add(CategoryChip("453", "Hulu", true, "/pqUTCleNUiTLAVlelGxUgWn1ELh.png"))
                genres.add(CategoryChip("17", "FX", true, "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcRjvcg20epZRSn2Z1zSP_l2FuWwQsFKpYBcNcG6_1WERaHJ3ko-5y7GMv51&s=10"))
                genres.add(CategoryChip("71", "The CW", true, "/ge9hzeaU7nMtQ4PjkFlc68dGAJ9.png"))
                genres.add(CategoryChip("4", "BBC", true, "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcRLpLnHdX_pTQG8SISvIezjyLpFAHMYYCmtqgmRFos8Jg&s=10"))
                genres.add(CategoryChip("77", "Syfy", true, "/cxyp5HtmGKnq92wi3M5l72RXDvp.png"))
            } else if (channelId == "1006") { // TV series genres
                 genres.add(CategoryChip("10759", "Action & Adventure", false, null))
                 genres.add(CategoryChip("16", "Animation", false, null))
                 genres.add(CategoryChip("35", "Comedy", false, null))
                 genres.add(CategoryChip("18", "Drama", false, null))
                 genres.add(CategoryChip("10765", "Sci-Fi & Fantasy", false, null))
                 genres.add(CategoryChip("9648", "Mystery", false, null))
                 genres.add(CategoryChip("10749", "Romance", false, null))
            } else if (channelId == "1") { // Movie genres
                 genres.add(CategoryChip("28", "Action", false, null))
                 genres.add(CategoryChip("12", "Adventure", false, null))
                 genres.add(CategoryChip("16", "Animation", false, null))
                 genres.add(CategoryChip("35", "Comedy", false, null))
                 genres.add(CategoryChip("80", "Crime", false, null))
                 genres.add(CategoryChip("99", "Documentary", false, null))
                 genres.add(CategoryChip("18", "Drama", false, null))
                 genres.add(CategoryChip("10751", "Family", false, null))
                 genres.add(CategoryChip("14", "Fantasy", false, null))
                 genres.add(CategoryChip("36", "History", false, null))
                 genres.add(CategoryChip("27", "Horror", false, null))
                 genres.add(CategoryChip("10402", "Music", false, null))
                 genres.add(CategoryChip("9648", "Mystery", false, null))
                 genres.add(CategoryChip("10749", "Romance", false, null))
                 genres.add(CategoryChip("878", "Sci-Fi", false, null))
                 genres.add(CategoryChip("10770", "TV Movie", false, null))
                 genres.add(CategoryChip("53", "Thriller", false, null))
                 genres.add(CategoryChip("10752", "War", false, null))
                 genres.add(CategoryChip("37", "Western", false, null))
            }
            
            // hasItems follows the list, so a channel with no chips has hasItems false.
            // notifyDataSetChanged is needed because the list is replaced directly rather than
            // through a diffing setter.
            chipsAdapter.items = genres
            chipsAdapter.hasItems = genres.isNotEmpty()
            chipsAdapter.notifyDataSetChanged()
        }

        if (append) {
            // Drop the cached state of this channel and load it again
            PageStateCache.movies.remove(channelId)
            PageStateCache.heroItems.remove(channelId)
            PageStateCache.featuredItems.remove(channelId)
            PageStateCache.pages.remove(channelId)
            PageStateCache.endReached.remove(channelId)
            page = 1
            loading = false
            reachedEnd = false
            moviesAdapter.submitList(filterExcluded(emptyList()))
            lifecycleScope.launch(Dispatchers.IO, block = HomeContentLoader(this, 2))
        } else {
            // Check Cache
            val cached = if (PageStateCache.isValid()) PageStateCache.movies[channelId] else null
            val cachedHero = if (PageStateCache.isValid()) PageStateCache.heroItems[channelId] else null
            val cachedFeatured = if (PageStateCache.isValid()) PageStateCache.featuredItems[channelId] else null

            if (cached != null && cachedHero != null) {
                rvContent.visibility = View.VISIBLE
                skeletonLayout.hide()
                sortHeaderAdapter.isStatic = true
                // Restores the paging position and end flag saved for this channel. When they are
                // absent it starts at page 1 with more pages assumed.
                page = (if (PageStateCache.isValid()) PageStateCache.pages[channelId] else null) ?: 1
                reachedEnd = (if (PageStateCache.isValid()) PageStateCache.endReached[channelId] else null) ?: false
                loading = false
                // The hero prefers the cached featured list and falls back to the cached hero list
                // when no featured entry exists.
                heroAdapter.setItems(cachedFeatured ?: cachedHero) // Use featured if available, else hero
                moviesAdapter.submitList(filterExcluded(cached))
            } else {
                page = 1
                loading = false
                reachedEnd = false
                // The skeleton replaces the list only when the grid has no rows yet. A grid that
                // already has rows stays visible until it is cleared just below.
                if (moviesAdapter.itemCount == 0) {
                    skeletonLayout.showGridSkeleton()
                    rvContent.visibility = View.GONE
                    sortHeaderAdapter.isStatic = false
                }
                moviesAdapter.submitList(filterExcluded(emptyList()))
                heroAdapter.setItems(emptyList())
                lifecycleScope.launch(Dispatchers.IO, block = HomeContentLoader(this, 1))
            }
        }
    }

    /**
     * Marks rows rather than removing them. With an empty set the input list is returned
     * unchanged. Otherwise every row is copied with isExcluded set to whether its url is in
     * excludedUrls, so the count never changes.
     */
    fun filterExcluded(list: List<SearchResponse>): List<SearchResponse> {
        if (excludedUrls.isEmpty()) return list
        return list.map { it.copy(isExcluded = it.url in excludedUrls) }
    }

    companion object {
        private const val ARG_TITLE = "arg_title"
        private const val ARG_CHANNEL_ID = "arg_channel_id"

        /**
         * Stores the title and channel id in the arguments bundle, where they survive the fragment
         * being recreated. onCreate reads the channel id back from that bundle.
         */
        fun newInstance(title: String, channelId: String): VodBrowseFragment {
            return VodBrowseFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_CHANNEL_ID, channelId)
                }
            }
        }
    }
}
