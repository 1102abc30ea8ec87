/*
 * Shows live TV categories and the channels of the selected one in two lists, with an inline
 * player above them that shares one player through LivePlayerManager. After the view is built,
 * fetchCategories either loads the channels of the category given in the arguments or loads the
 * category list; updateModeUI then groups it by category or by channel property, and updateUI
 * picks a current category and loads its channels. Channel lists go through setupChannelList and
 * renderChannelList into a ChannelRowAdapter. A tapped channel goes through an interstitial to
 * proceedToPlayChannel and playInline, which refills PlaylistManager's parallel per-channel lists
 * and reads the entry at the channel's index. onResume and onPause register the mode listener,
 * attach the player view and pause or resume the player, depending on the fullscreen and PIP flags
 * kept in LivePlayerManager.
 */
package com.telsara.app.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.model.Category
import com.telsara.app.model.Channel
import com.telsara.app.model.live.NetflyCategory
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.model.live.NetflyPlayUrl
import com.telsara.app.ui.widget.SkeletonLayout
import com.telsara.app.util.AnalyticsHelper
import com.telsara.app.util.BannerHelper

import com.telsara.app.util.FormFactor
import app.channels.NetworkHelper
import com.telsara.app.util.FavoriteManager
import app.channels.LivePlayerManager
import app.playlist.PlaylistManager
import app.channels.MediaSourceBuilder
import app.live.LiveRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@UnstableApi
class CategoriesFragment : Fragment() {

    /**
     * Holds the argument keys, the two factories and the static bodies of the load callbacks; each
     * callback body runs inside fragment.apply, so it reads and writes that fragment's private
     * state.
     */
    companion object {
        /**
         * Bundle keys written by the factories and read back once in onCreate.
         */
        private const val ARG_CATEGORY_ID = "CATEGORY_ID"
        private const val ARG_CATEGORY_NAME = "CATEGORY_NAME"
        private const val ARG_PARENT_LOGO = "PARENT_LOGO"
        private const val ARG_INITIAL_CATEGORY_ID = "INITIAL_CATEGORY_ID"

        // Sentinel ID for the "All Channels" virtual category.
        const val CATEGORY_ID_ALL = -998

        // Bodies of the channel-load callbacks; ChannelSelectionCallback kinds 0 to 3 call them too.
        @JvmStatic
        fun onViewChannelsLoaded(fragment: CategoriesFragment, errorStateView: View?, categories: List<*>?, errorMessage: String?) { fragment.apply {
            // The repository answers asynchronously, so the fragment may be detached by then;
            // requireContext and the bound views would fail, so the callback stops here.
            if (!isAdded) return
            // Hides the grid skeleton that fetchCategories showed before the request.
            skeletonLayout.hide()

            // A non-empty list switches to Netfly mode and builds the category list through
            // updateModeUI; a null or empty list shows the error panel instead.
            if (!categories.isNullOrEmpty()) {
                usingNetflyCategories = true
                // The list arrives typed as List<*>, so this cast is unchecked and its elements
                // are taken to be NetflyCategory.
                @Suppress("UNCHECKED_CAST")
                rawNetflyCategories = categories as List<NetflyCategory>
                updateModeUI()
            } else {
                // A null message gives isApiFailure false, as does any message that does not begin
                // with "Error:"; NetworkHelper then picks the error state from the context and
                // that flag.
                usingNetflyCategories = false
                val state = NetworkHelper.classifyError(
                    requireContext(),
                    isApiFailure = errorMessage?.startsWith("Error:") == true
                )
                // errorStateView may be null when the fragment had no view at fetch time; it is
                // passed on as is.
                NetworkHelper.showErrorState(
                    requireContext(),
                    errorStateView,
                    state
                )
            }
        } }

        /**
         * Completes loadFavorites: the basic list is already on screen, and this swaps in the full
         * channel records so playback can use their server lists.
         */
        @JvmStatic
        fun onChannelsLoaded(fragment: CategoriesFragment, ids: List<Int>, allChannels: List<NetflyChannel>?, errorMessage: String?) { fragment.apply {
            // Same detached-fragment guard as the other callbacks.
            if (!isAdded) return

            if (allChannels != null) {
                // Keeps the order of ids and drops ids with no match; for ids [5, 9, 2] and
                // channels holding only 9 and 2, favorites is [9, 2].
                val favorites = ids.mapNotNull { id -> allChannels.firstOrNull { it.id == id } }
                // The list update runs on the UI thread because it replaces adapters and view
                // state.
                activity?.runOnUiThread {
                    val cat = currentCategory
                    // The user may have left Favorites while the search ran; the update applies
                    // only if no category is set yet, or category mode is on and the current one
                    // is the Favorites entry (id -999 or a name containing "Favorites").
                    val stillFavorites = cat == null || (!isByPropriety &&
                        (cat.id == -999 || cat.name.contains("Favorites", ignoreCase = true)))
                    // An empty match or a changed selection keeps the basic list that
                    // loadFavorites showed.
                    if (favorites.isNotEmpty() && stillFavorites) {
                        // With currentNetflyChannels filled, populatePlaylistManager takes its
                        // Netfly branch and builds full server lists for these channels.
                        currentNetflyChannels = favorites
                        val channels = favorites.map {
                             // group is fixed to "Favorites", so the focused-channel line shows
                             // that instead of the channel's own property.
                             Channel(
                                id = it.id,
                                name = it.name,
                                logo = it.logo?.let { l -> clean(l) },
                                group = "Favorites",
                                streamUrl = pickPrimaryUrl(it.turboUrl, it.playUrlList)
                            )
                        }
                        // currentChannels and currentNetflyChannels must hold the same channels,
                        // because playback matches them by id at the same index.
                        currentChannels = channels
                        setupChannelList(channels)
                    }
                }
            }
        } }

        /**
         * Completes loadChannelsByPropriety: the full channel list is filtered down to the one
         * property group.
         */
        @JvmStatic
        fun onNamedChannelsLoaded(fragment: CategoriesFragment, propriety: String, channels: List<NetflyChannel>?, errorMessage: String?) { fragment.apply {
            if (!isAdded) return
            // Hidden before the null check so the skeleton never stays up on failure.
            skeletonLayout.hide()
            if (channels != null) {
                // Blank or missing properties count as "Other"
                val filtered = channels.filter { (it.categoryProperty?.takeIf { s -> s.isNotBlank() } ?: "Other") == propriety }
                // Kept so playback and populatePlaylistManager use the same filtered channels the
                // list shows.
                currentNetflyChannels = filtered
                val mappedChannels = mapNetflyChannels(filtered)
                currentChannels = mappedChannels
                setupChannelList(mappedChannels)
            } else {
                // A null list renders as an empty category, which shows the empty-state panel.
                setupChannelList(emptyList())
            }
        } }

        @JvmStatic
        fun onChannelLoaded(fragment: CategoriesFragment, channel: Channel, netflyChannel: NetflyChannel?, errorMessage: String?) { fragment.apply {
            if (!isAdded) return
            // Hides the skeleton that proceedToPlayChannel showed before findChannel.
            skeletonLayout.hide()

            if (netflyChannel != null) {
                // Runs an ActionSuspendLambda built from the fetched and tapped channels in
                // lifecycleScope, so it is cancelled when the fragment's lifecycle ends; the cast
                // gives launch the suspend lambda type it takes.
                lifecycleScope.launch(block = ActionSuspendLambda(this, netflyChannel, channel, null, 0) as suspend CoroutineScope.() -> Unit)
            } else {
                // Shown when the channel lookup returns no record; errorMessage is not used.
                Toast.makeText(context, "Failed to load channel", Toast.LENGTH_SHORT).show()
            }
        } }

        /**
         * Opens one category: onCreateView shows its title and back button and hides the mode
         * tabs, and fetchCategories loads its channels without a category list.
         */
        fun newInstance(categoryId: Int, categoryName: String, parentLogo: String? = null): CategoriesFragment {
            val fragment = CategoriesFragment()
            val args = Bundle().apply {
                putInt(ARG_CATEGORY_ID, categoryId)
                putString(ARG_CATEGORY_NAME, categoryName)
                // The logo key is written only when a logo is given, so onCreate reads null
                // otherwise.
                parentLogo?.let { putString(ARG_PARENT_LOGO, it) }
            }
            fragment.arguments = args
            return fragment
        }

        /**
         * Opens selection mode with every category listed; updateUI selects initialCategoryId on
         * the first pass when the list holds it.
         */
        fun newInstanceForSelection(initialCategoryId: Int, initialCategoryName: String): CategoriesFragment {
            val fragment = CategoriesFragment()
            val args = Bundle().apply {
                putInt(ARG_CATEGORY_ID, -1) // -1 shows all categories
                putString(ARG_CATEGORY_NAME, initialCategoryName)
                putInt(ARG_INITIAL_CATEGORY_ID, initialCategoryId) // Highlight this
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Lazy so requireContext runs on first use, after the fragment is attached; any exception from
     * the system service lookup counts as not a TV.
     */
    private val isTv: Boolean by lazy {
        val ctx = requireContext()
        try {
            val manager = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }
    }

    /**
     * -1 means selection mode with the full category list; any other value makes fetchCategories
     * load that one category directly.
     */
    private var categoryId: Int = -1
    private var categoryName: String = "Categories"
    private var parentLogo: String? = null
    /**
     * Only read by updateUI when currentCategory is still null and categoryId is -1.
     */
    private var initialCategoryId: Int = -1

    /**
     * Null until updateUI picks a category; the load callbacks compare against it to drop stale
     * results.
     */
    var currentCategory: Category? = null
    /**
     * Holds the list after updateUI's filtering, with the two virtual entries when they apply.
     */
    private var allCategories: List<Category> = emptyList() // Netfly categories
    
    /**
     * The unfiltered list last given to setupChannelList; applySearchFilter always filters from
     * this, not from the rendered list.
     */
    private var displayedChannels: List<Channel> = emptyList()
    /**
     * applySearchFilter matches channel names against this text, ignoring case; empty means no
     * filter.
     */
    var searchQuery: String = ""
    
    // Track which item we are currently playing in the list
    var currentPlayingIndex: Int = -1
    /**
     * Id of the channel playing inline, -1 when none; the index alone is not enough because it
     * moves whenever the channel list changes.
     */
    private var playingChannelId: Int = -1

    // For inline server fallback
    var activeInlineServerList: List<String> = emptyList()

    /**
     * Each fragment has its own repository; every load in this file goes through it.
     */
    private val liveRepository = LiveRepository()

    // Mode state
    private var usingNetflyCategories = false
    /**
     * The last category list from the server, kept so updateModeUI can rebuild the by-category
     * list without a new request.
     */
    private var rawNetflyCategories: List<NetflyCategory> = emptyList()
    
    // Genre Filtering
    private var currentNetflyChannels: List<NetflyChannel> = emptyList()

    // Inline player instance
    var inlinePlayer: ExoPlayer? = null

    // Whether the banner was visible after loading
    private var isBannerActive = false

    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var skeletonLayout: SkeletonLayout
    /**
     * lateinit views bound in onCreateView; using them before that, or from a callback before the
     * view exists, throws.
     */
    private lateinit var rvCategories: RecyclerView
    private lateinit var tabGenre: TabLayout
    private lateinit var rvChannels: RecyclerView
    private lateinit var layoutEmptyState: View
    private lateinit var emptyIcon: ImageView
    private lateinit var emptyTitle: TextView
    private lateinit var emptySubtitle: TextView
    private lateinit var emptyCta: TextView
    /**
     * Nullable views are always reached with ?., so a layout without them just skips those steps.
     */
    private var etSearch: EditText? = null
    var btnClearSearch: View? = null
    private var searchBar: View? = null
    private var dividerGenre: View? = null
    private var tvFocusedChannelName: TextView? = null
    private var tvFocusedChannelDesc: TextView? = null

    // ── Inline Player UI ──────────────────────────────────────────────────────
    private var playerContainer: FrameLayout? = null
    /**
     * Public so other classes can hand it to LivePlayerManager; nulled in onDestroyView.
     */
    var inlinePlayerView: PlayerView? = null
    private var tvInlinePlaceholder: TextView? = null
    private var inlineCtrlTitle: TextView? = null
    private var btnInlinePrev: ImageButton? = null
    private var btnInlineNext: ImageButton? = null
    private var btnInlineMute: ImageButton? = null
    private var btnInlineFullscreen: ImageButton? = null
    var inlinePlayerProgress: View? = null
    /**
     * playInline sets this to the server index it starts with, so it tracks which server of
     * activeInlineServerList is in use.
     */
    var inlineRetryCount = 0
    /**
     * Reset to 0 by playInline unless the call is a MIME-type retry, so the count spans one chain
     * of retries for a channel.
     */
    var inlineMimeTypeRetryCount = 0
    /**
     * Destroyed and nulled in onDestroyView.
     */
    private var bannerWebView: WebView? = null
    
    // Mute state
    private var isMuted = false
    
    // Channels of the current category, in list order
    var currentChannels: List<Channel> = emptyList()
    
    /**
     * Lets the TV focus placement in updateUI run once; later list rebuilds leave focus where the
     * user put it.
     */
    private var hasPlacedInitialFocus = false
    /**
     * Set to "All" whenever updateGenreTabs builds new tabs.
     */
    var currentGenre: String? = null
    private var allGenres: List<String> = emptyList()
    /**
     * Remembered so leaving PIP restores the genre tabs only if they were shown before.
     */
    private var genreTabsShown = false
    /**
     * false lists server categories; true lists groups built from the channels' property values.
     */
    var isByPropriety: Boolean = false

    /**
     * Sizes the player and shows or hides the banner for the given orientation; TV layouts are
     * left unchanged.
     */
    private fun applyOrientationLayout(orientation: Int) {
        if (isTv) return
        // A null context means the fragment is detached, so nothing is changed.
        val ctx = context ?: return
        val density = resources.displayMetrics.density
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

        // Use a compact player height in landscape
        playerContainer?.let {
            val lp = it.layoutParams
            // 120 dp in pixels: with density 2.0 the landscape player is 240 px tall; portrait
            // uses the dimension resource.
            lp.height = if (isLandscape) (120 * density).toInt()
                       else resources.getDimension(R.dimen.live_inline_player_height).toInt()
            it.layoutParams = lp
        }

        // Hide the banner in landscape on phones
        val isPhone = FormFactor.of(ctx) == FormFactor.PHONE
        // The banner shows only if it was visible after loading and the screen is not a phone in
        // landscape; a tablet in landscape with an active banner keeps it.
        bannerWebView?.visibility = if (!isBannerActive || (isLandscape && isPhone)) View.GONE else View.VISIBLE
    }

    /**
     * The fragment receives orientation changes here, so the layout is adjusted without rebuilding
     * the view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyOrientationLayout(newConfig.orientation)
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments at all, or a bundle without the key, this gives -1.
        categoryId = arguments?.getInt(ARG_CATEGORY_ID, -1) ?: -1
        // A bundle without a name falls back to the title "Categories".
        categoryName = arguments?.getString(ARG_CATEGORY_NAME) ?: "Categories"
        parentLogo = arguments?.getString(ARG_PARENT_LOGO)
        // Read with the same -1 default as categoryId, so a missing key means nothing to
        // highlight.
        initialCategoryId = arguments?.getInt(ARG_INITIAL_CATEGORY_ID, -1) ?: -1
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_categories, container, false)

        rvCategories = view.findViewById(R.id.rv_category_tabs)
        tabGenre = view.findViewById(R.id.tab_layout_genre)
        rvChannels = view.findViewById(R.id.recycler_view_channels)
        skeletonLayout = view.findViewById(R.id.skeleton_layout)
        layoutEmptyState    = view.findViewById(R.id.layout_empty_state)
        emptyIcon           = view.findViewById(R.id.empty_icon)
        emptyTitle          = view.findViewById(R.id.empty_title)
        emptySubtitle       = view.findViewById(R.id.empty_subtitle)
        emptyCta            = view.findViewById(R.id.empty_cta)
        etSearch            = view.findViewById(R.id.et_search)
        btnClearSearch      = view.findViewById(R.id.btn_clear_search)
        searchBar           = view.findViewById(R.id.layout_search_bar)
        dividerGenre        = view.findViewById(R.id.divider_genre)
        tvFocusedChannelName = view.findViewById(R.id.tv_focused_channel_name)
        tvFocusedChannelDesc = view.findViewById(R.id.tv_focused_channel_desc)

        // ── Sub-Header ────────────────────────────────────────────────────────
        val subHeader = view.findViewById<View>(R.id.layout_sub_header)
        val tvCategory = view.findViewById<TextView>(R.id.tv_current_category)
        val btnBack = view.findViewById<View>(R.id.btn_back)
        val tabMode = view.findViewById<TabLayout>(R.id.tab_layout_mode)

        // Focus linking for TV navigation: the search field sits at the visual end
        val isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL the visual end of the mode tabs is on the left, so the D-pad link goes left
        // instead of right.
        if (isRtl) {
            tabMode?.nextFocusLeftId = R.id.et_search
        } else {
            tabMode?.nextFocusRightId = R.id.et_search
        }

        // Any id other than -1 is category mode; -1 is selection mode with the mode tabs.
        if (categoryId != -1) {
            // Category-specific mode: show title + back button, hide mode tabs
            subHeader.visibility = View.VISIBLE
            tvCategory.text = categoryName
            btnBack.setOnClickListener { parentFragmentManager.popBackStack() }
            // Focusability for TV
            btnBack.isFocusable = isTv
            btnBack.nextFocusDownId = R.id.rv_category_tabs
            tabMode.visibility = View.GONE
        } else {
            // Selection mode (from category grid): show mode tabs ONLY, hide title/back
            subHeader.visibility = View.GONE
            tabMode.visibility = View.VISIBLE
            
            // Populate the mode tabs programmatically
            val tabCategory = tabMode.newTab()
            tabCategory.setText(R.string.mode_by_categories)
            tabMode.addTab(tabCategory)
            
            val tabPropriety = tabMode.newTab()
            tabPropriety.setText(R.string.mode_by_proprieties)
            tabMode.addTab(tabPropriety)

            // Added after both tabs, so the automatic selection of the first added tab happens
            // before any listener exists.
            tabMode.addOnTabSelectedListener(CategoriesTabListener(this, 0))
        }

        // Both lists are vertical linear lists.
        rvCategories.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rvChannels.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        
        // Runs before the TV block, so on TV the listener is attached but the field can never take
        // focus.
        setupSearch()

        // On TV: hide the search bar and make it unfocusable so D-pad focus
        // never lands on the search field and opens the keyboard.
        if (isTv) {
            searchBar?.visibility = View.GONE
            etSearch?.isFocusable = false
            etSearch?.isFocusableInTouchMode = false
            btnClearSearch?.isFocusable = false
        }

        // --- Inline Player ---
        playerContainer = view.findViewById(R.id.player_container)
        inlinePlayerView = view.findViewById(R.id.inline_player_view)
        inlinePlayerProgress = view.findViewById(R.id.inline_player_progress)
        tvInlinePlaceholder = view.findViewById(R.id.tv_inline_placeholder)
        // The placeholder stays until playInline or syncActiveChannelWithPlayerManager hides it.
        tvInlinePlaceholder?.visibility = View.VISIBLE
        
        // Bind inline controls
        inlinePlayerView?.apply {
            // Looked up inside the PlayerView, where these controls live in its controller layout.
            inlineCtrlTitle = findViewById(R.id.inline_ctrl_title)
            btnInlinePrev = findViewById(R.id.inline_btn_prev)
            btnInlineNext = findViewById(R.id.inline_btn_next)
            btnInlineMute = findViewById(R.id.inline_btn_mute)
            btnInlineFullscreen = findViewById(R.id.inline_btn_fullscreen)
        }

        // Prev and next move by one channel through playRelativeChannel; fullscreen needs a
        // playing index.
        btnInlineFullscreen?.setOnClickListener { openFullscreen() }
        btnInlinePrev?.setOnClickListener { playRelativeChannel(-1) }
        btnInlineNext?.setOnClickListener { playRelativeChannel(1) }
        btnInlineMute?.setOnClickListener { toggleMute() }

        // TV: keep the inline controller visible
        if (isTv) {
            inlinePlayerView?.apply {
                // In Media3's PlayerView a timeout of zero keeps the controller shown until it is
                // hidden explicitly, and touches do not hide it.
                controllerShowTimeoutMs = 0
                controllerHideOnTouch = false
            }
        }
        
        // Error Retry
        view.findViewById<View>(R.id.error_state_view)?.apply {
            // Retry reruns fetchCategories, which hides this panel before the new request.
            findViewById<View>(R.id.btn_error_retry)?.setOnClickListener { fetchCategories() }
        }

        bannerWebView = view.findViewById(R.id.banner_webview)
        // isBannerActive records the visibility BannerHelper set right after loadBanner;
        // applyOrientationLayout only hides the banner relative to this.
        BannerHelper.loadBanner(bannerWebView)
        isBannerActive = bannerWebView?.visibility == View.VISIBLE
        // Applies the current orientation once, since onConfigurationChanged only fires on later
        // changes.
        applyOrientationLayout(resources.configuration.orientation)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The category request starts only after the view exists so fetchCategories can find the
        // error panel through view.
        super.onViewCreated(view, savedInstanceState)
        // Every view is bound at this point, and the fragment's view is set, so fetchCategories
        // finds the error panel.
        fetchCategories()
    }

    override fun onDestroyView() {
        // The WebView is destroyed before its reference is dropped.
        bannerWebView?.destroy()
        bannerWebView = null
        // Detaches the PlayerView from LivePlayerManager and clears playingChannelId; the view
        // fields are nulled next so later calls skip the destroyed views.
        releaseInlinePlayer()
        playerContainer = null
        inlinePlayerView = null
        inlinePlayerProgress = null
        inlineCtrlTitle = null
        btnInlinePrev = null
        btnInlineNext = null
        btnInlineMute = null
        btnInlineFullscreen = null
        super.onDestroyView()
    }

    // ── Category fetching ─────────────────────────────────────────────────────

    private fun fetchCategories() {
        // Found through the fragment's view, so it is null when called before the view exists.
        val errorStateView = view?.findViewById<View>(R.id.error_state_view)
        errorStateView?.visibility = View.GONE

        // A specific categoryId was passed in: load its channels directly,
        // building the Category from the arguments.
        if (categoryId != -1) {
            // In category mode the Category is built from the arguments; childCount is 0 because
            // it is not known here.
            val cat = Category(
                id = categoryId,
                name = categoryName,
                logo = parentLogo,
                icon = parentLogo,
                childCount = 0
            )
            // Skips the category list entirely; no skeleton grid is shown here because
            // loadChannelsForCategory shows its own.
            loadChannelsForCategory(cat)
            return
        }

        // categoryId == -1 → "All Categories" mode: load the category list
        skeletonLayout.showGridSkeleton()

        // forceRefresh is false, so the repository decides whether to reuse earlier data; the
        // result goes to onViewChannelsLoaded.
        liveRepository.loadCategories(forceRefresh = false) { categories, errorMessage ->
            onViewChannelsLoaded(this, errorStateView, categories, errorMessage)
        }
    }

    private fun fetchFavoriteDetails(ids: List<Int>) {
        // With no ids there is nothing to look up, and loadFavorites never calls this with an
        // empty list.
        if (ids.isEmpty()) return
        
        // An empty keyword returns all channels, from which onChannelsLoaded picks the favorite
        // ids.
        liveRepository.searchChannels("") { allChannels, errorMessage ->
            onChannelsLoaded(this, ids, allChannels, errorMessage)
        }
    }

    // ── Mode UI ───────────────────────────────────────────────────────────────

    fun updateModeUI() {
        // The old channel list is cleared and the genre tabs hidden before the new category list
        // arrives.
        rvChannels.adapter = null // clear while loading
        setGenreTabsVisible(false)

        // By-category mode is built synchronously from the stored list; by-property mode needs all
        // channels from the repository first.
        if (!isByPropriety) {
            // "By Category" mode – show category grid
            val sorted = rawNetflyCategories.sortedBy { it.index ?: Int.MAX_VALUE }
            val mapped = mapNetflyCategories(sorted)
            updateUI(mapped)
        } else {
            // "All Proprieties" mode
            skeletonLayout.showGridSkeleton()
            // The result is only used for grouping; the error message is ignored.
            liveRepository.searchChannels(keyword = "") { channels, _ ->
                if (!isAdded) return@searchChannels
                // Runs after the isAdded guard, since the callback may come after detach.
                skeletonLayout.hide()
                if (channels != null) {
                    buildProprietyListFromCache(channels)
                } else {
                    // A failed load gives an empty category list, so updateUI selects nothing and
                    // loads no channels.
                    updateUI(emptyList())
                }
            }
        }
    }
    
    /**
     * Turns all channels into one Category per property value and sends the list to updateUI.
     */
    private fun buildProprietyListFromCache(channels: List<NetflyChannel>) {
        // Lower numbers sort first; names matching no key get 99, the same as "Other".
        val priority = mapOf(
            "Sports" to 1, "News" to 2, "Movies" to 3, "Series" to 4,
            "Documentary" to 5, "Kids" to 6, "Education" to 7, "Music" to 8, "Other" to 99
        )
        // Icon resource IDs, stored as "res_id:N" logos
        val iconResId = mapOf(
            "Sport"       to R.drawable.ic_trophy,
            "Sports"      to R.drawable.ic_trophy,
            "News"        to R.drawable.ic_public_white_24dp,
            "Movie"       to R.drawable.ic_oztv_foreground,
            "Movies"      to R.drawable.ic_oztv_foreground,
            "Series"      to R.drawable.ic_tv_shows,
            "TV Series"   to R.drawable.ic_tv_shows,
            "Documentary" to R.drawable.ic_layers_white_24dp,
            "Kids"        to R.drawable.ic_layers_white_24dp,
            "Education"   to R.drawable.ic_layers_white_24dp,
            "Music"       to R.drawable.ic_volume_up_white_24dp,
            "Other"       to R.drawable.ic_layers_white_24dp
        )
        // Null or blank properties group under "Other"; groupBy keeps the order in which each name
        // first appears.
        val grouped = channels.groupBy { it.categoryProperty?.takeIf { s -> !s.isNullOrBlank() } ?: "Other" }
        // ID from Math.abs(hashCode) so it is unique per category name
        val propCategories = grouped.map { (name, list) ->
            val res = iconResId.entries.find { name.contains(it.key, ignoreCase = true) }?.value
                      ?: R.drawable.ic_layers_white_24dp
            // The icon is the first key contained in the name, in map order, so "Sports News"
            // matches "Sport" and "TV Series" matches "Series"; names with no match get the layers
            // icon, stored as a "res_id:" string.
            Category(
                id = Math.abs(name.hashCode()),
                name = name,
                logo = "res_id:$res",
                icon = "res_id:$res",
                childCount = list.size
            )
        }.sortedWith { a, b ->
            val pa = priority.entries.find { e -> a.name.contains(e.key, ignoreCase = true) }?.value ?: 99
            // Priorities use the same first-contained-key rule, so "Kids Music" gets 6 from
            // "Kids".
            val pb = priority.entries.find { e -> b.name.contains(e.key, ignoreCase = true) }?.value ?: 99
            // Lower priority first, then name ignoring case: "Kids" (6) comes before "Anime" (99),
            // and two names at 99 sort alphabetically.
            if (pa != pb) pa.compareTo(pb) else a.name.compareTo(b.name, ignoreCase = true)
        }
        
        // updateUI adds no virtual entries in this mode because isByPropriety is true.
        updateUI(propCategories)
    }

    private fun mapNetflyCategories(list: List<NetflyCategory>): List<Category> {
        return list.map { nf ->
            // Prefer 'logo', fall back to 'logo_url' if logo is missing
            val effectiveLogo = nf.logo ?: nf.logoUrl
            val cleanedLogo = effectiveLogo?.let { clean(it) }
            
            // A null categoryId maps to 0 and a null programTotal to a count of 0.
            Category(
                id = nf.categoryId ?: 0,
                name = nf.name,
                logo = cleanedLogo,
                icon = cleanedLogo,
                childCount = nf.programTotal ?: 0
            )
        }
    }

    /**
     * Records the flag so onPipModeChanged can restore the tabs after PIP.
     */
    private fun setGenreTabsVisible(visible: Boolean) {
        genreTabsShown = visible
        val vis = if (visible) View.VISIBLE else View.GONE
        tabGenre.visibility = vis
        dividerGenre?.visibility = vis
    }

    private fun updateGenreTabs(channels: List<NetflyChannel>) {
        // Null and blank properties are dropped, duplicates removed, and the rest sorted in
        // natural string order, which is case-sensitive.
        val genres = channels.mapNotNull { it.categoryProperty }
            .filter { it.isNotBlank() } // Exclude blanks
            .distinct()
            .sorted()
        
        // With no genres at all, the tabs stay hidden.
        if (genres.isNotEmpty()) {
            // Add "All" option to show all channels
            val allOptions = ArrayList<String>()
            // "All" is always the first tab, so it is the one selected when the tabs are added.
            allOptions.add("All")
            allOptions.addAll(genres)
            
            allGenres = allOptions
            // The default matches the tab selected first, so no filter is in effect after a
            // rebuild.
            currentGenre = "All" // Default
            
            setGenreTabsVisible(true)
            // Old tabs are removed first so a new category does not append to the previous genres.
            tabGenre.removeAllTabs()
            
            allOptions.forEach { genre ->
                val tab = tabGenre.newTab()
                tab.setText(genre)
                tab.tag = genre
                tabGenre.addTab(tab)
            }
            
            // Clears listeners from earlier rebuilds so one selection does not trigger several
            // filters, then adds one of kind 1 after the tabs, so the automatic first-tab
            // selection does not fire it.
            tabGenre.clearOnTabSelectedListeners()
            tabGenre.addOnTabSelectedListener(CategoriesTabListener(this, 1))
        } else {
            // Channels without any property value get no genre tabs.
            setGenreTabsVisible(false)
        }
    }

    fun filterChannelsByGenre(genre: String) {
        // "All" maps every loaded channel; other genres match the property exactly, with case.
        val filtered = if (genre == "All") {
            mapNetflyChannels(currentNetflyChannels)
        } else {
            val netflyFiltered = currentNetflyChannels.filter { it.categoryProperty == genre }
            mapNetflyChannels(netflyFiltered)
        }
        // The filtered list goes through setupChannelList, so an active search text is cleared.
        setupChannelList(filtered)
    }

    // ── UI Update & Navigation ────────────────────────────────────────────────

    private fun updateUI(categories: List<Category>) {
        // Drops the category with id 650 and any named "Test" in any case; a mutable copy is made
        // so the virtual entries can be inserted.
        val cleaned = categories.filter { it.id != 650 && !it.name.equals("Test", ignoreCase = true) }.toMutableList()
        
        // Only add "All Channels" and "Favorites" if in "By Categories" mode and not restricted to a subset
        if (categoryId == -1 && !isByPropriety) {
            // Add "Favorites" at the very top
            cleaned.add(0, Category(-999, "Favorites", "res_id:2131231071", "res_id:2131231071", 0))
            
            // Add "All Channels" at the top
            val allTitle = getString(R.string.category_all_channels)
            // Inserted at 0 after Favorites, so the final order is All Channels, Favorites, then
            // the server's categories.
            cleaned.add(0, Category(CATEGORY_ID_ALL, allTitle, "res_id:2131231105", "res_id:2131231105", 0))
        }
        
        // Only set when the list is built; the selection checks below run against it.
        allCategories = cleaned

        // The first pass picks initialCategoryId in selection mode when that id is in the list,
        // else the first entry; an empty list leaves currentCategory unset.
        if (currentCategory == null && cleaned.isNotEmpty()) {
            // Selection mode: use initialCategoryId as the default
            currentCategory = if (categoryId == -1 && initialCategoryId != -1) {
                // A missing initialCategoryId silently falls back to the first entry.
                cleaned.find { it.id == initialCategoryId } ?: cleaned[0]
            } else {
                cleaned[0]
            }
        } else if (currentCategory != null && cleaned.isNotEmpty()) {
            // Re-validate currentCategory against new list (by ID since names overlap)
            val stillExists = cleaned.any { it.id == currentCategory?.id }
            // After a rebuild, a category no longer in the list is replaced by the first entry; an
            // empty list keeps the old selection.
            if (!stillExists) {
                 currentCategory = cleaned[0]
            }
        }
        
        // The adapter gets a copy of the list, so later changes to allCategories do not reach it.
        val adapter = CategoryAdapter(ArrayList(cleaned), currentCategory) { category ->
            updateUI_onCategorySelected(category)
        }
        rvCategories.adapter = adapter
        
        // Auto-focus the selected category on TV
        if (isTv && !hasPlacedInitialFocus) {
            // The index of the selected category, or 0 when it is absent.
            val targetId = currentCategory?.id
            
            val index = cleaned.indexOfFirst { it.id == targetId }
            val finalIndex = if (index >= 0) index else 0
            
            // Posted so the list has laid out and the ViewHolder exists;
            // findViewHolderForAdapterPosition returns null for rows not laid out, and then no row
            // takes focus.
            rvCategories.post {
                if (!isAdded) return@post
                rvCategories.scrollToPosition(finalIndex)
                rvCategories.findViewHolderForAdapterPosition(finalIndex)?.itemView?.requestFocus()
                // Set inside the post, so the flag marks the placement as done only once it has
                // run.
                hasPlacedInitialFocus = true
            }
        }

        // Load the first/selected category
        currentCategory?.let {
            // Every rebuild reloads the selected category's channels, even when the selection did
            // not change.
            if (isByPropriety) loadChannelsByPropriety(it.name) else loadChannelsForCategory(it)
        }
    }

    /**
     * Called by the category adapter on a tap; only changes the two affected rows and loads the
     * new category.
     */
    private fun updateUI_onCategorySelected(category: Category) {
        // Ignore re-selection: same ID and (not propriety mode or same name)
        if (currentCategory?.id == category.id && (!isByPropriety || currentCategory?.name == category.name)) {
            return
        }
        currentCategory = category
        
        // Refresh only the previously and newly selected rows
        val adapter = rvCategories.adapter as? CategoryAdapter
        // Nothing is redrawn if the adapter is not a CategoryAdapter; the load below still runs.
        adapter?.let {
            val newItems = category
            val oldItems = it.selectedCategoryId // This is the ID
            
            // Only the old and new rows are refreshed; a row whose id is no longer in the adapter
            // is skipped.
            if (oldItems != newItems.id) {
                val oldIndex = adapter.categories.indexOfFirst { cat -> cat.id == oldItems }
                val newIndex = adapter.categories.indexOfFirst { cat -> cat.id == newItems.id }
                
                adapter.selectedCategoryId = newItems.id
                if (oldIndex != -1) adapter.notifyItemChanged(oldIndex)
                if (newIndex != -1) adapter.notifyItemChanged(newIndex)
            }
        }

        // The load depends on the mode active at tap time.
        if (isByPropriety) {
            loadChannelsByPropriety(category.name)
        } else {
            loadChannelsForCategory(category)
        }
    }

    private fun loadChannelsForCategory(category: Category) {
        // If proprieties mode is active, redirect
        if (isByPropriety) {
            loadChannelsByPropriety(category.name)
            return
        }

        // The list, skeleton and empty panel are reset before any of the three load paths.
        rvChannels.adapter = null // clear before loading
        skeletonLayout.showGridSkeleton()
        hideEmptyState()
        // Cleared so a tap during the load cannot play from the previous category's data.
        currentNetflyChannels = emptyList()
        currentChannels = emptyList()

        // Handle special "All Channels" case (search with empty query)
        if (category.id == CATEGORY_ID_ALL) {
            // The All Channels entry uses its own search load, which also builds genre tabs.
            loadAllChannels()
            return
        }

        // Handle special "Favorites" case
        if (category.id == -999 || category.name.contains("Favorites", ignoreCase = true)) {
            // Any name containing "Favorites" also takes this path, not only the virtual entry.
            loadFavorites()
            return
        }

        // The static fetchChannelById is given this fragment's repository and the category id, and
        // returns that category's channels.
        LiveRepository.fetchChannelById(liveRepository, category.id) { netflyChannels, errorMessage ->
            if (!isAdded) return@fetchChannelById
            // Drops the result if by-property mode was turned on or another category was selected
            // since, so a slow answer cannot overwrite a newer list.
            if (isByPropriety || (currentCategory != null && currentCategory?.id != category.id)) return@fetchChannelById
            skeletonLayout.hide()

            // A null and an empty result both end in an empty list with the genre tabs hidden.
            if (!netflyChannels.isNullOrEmpty()) {
                currentNetflyChannels = netflyChannels
                val mappedChannels = mapNetflyChannels(netflyChannels)
                currentChannels = mappedChannels
                // Genre tabs are built only here and in loadAllChannels.
                updateGenreTabs(netflyChannels)
                setupChannelList(mappedChannels)
            } else {
                currentNetflyChannels = emptyList()
                currentChannels = emptyList()
                setGenreTabsVisible(false)
                setupChannelList(emptyList())
            }
        }
    }
    
    /**
     * Shows the stored favorites at once, then fetches their full records in the background.
     */
    private fun loadFavorites() {
        setGenreTabsVisible(false)
        // FavoriteManager reads the stored favorites from the context; the tabs are hidden because
        // favorites carry no genre data.
        val favs = FavoriteManager.getFavorites(requireContext())
        // No favorites gives an empty list with the favorites-specific empty message instead of
        // the category one.
        if (favs.isEmpty()) {
             skeletonLayout.hide()
             currentNetflyChannels = emptyList()
             currentChannels = emptyList()
             setupChannelList(emptyList())
             showEmptyState(R.string.empty_fav_channels_title, R.string.empty_fav_channels_subtitle, hasQuery = false)
             return
        }
        
        // 1. Immediate display with available data
        val basicList = favs.map { 
            // Positional constructor: id, name, logo, group "Favorites", and the stored stream
            // URL.
            Channel(it.id, it.name, it.logo, "Favorites", it.streamUrl) 
        }
        currentChannels = basicList
        // Cleared so, until details arrive, playback uses each favorite's streamUrl through the
        // plain branch of populatePlaylistManager.
        currentNetflyChannels = emptyList()
        
        // setupChannelList renders immediately; onChannelsLoaded replaces this list when the
        // lookup returns.
        setupChannelList(basicList) 
        skeletonLayout.hide()
        
        // 2. Fetch details (Playlists)
        fetchFavoriteDetails(favs.map { it.id })
    }

    /**
     * Loads every channel for the All Channels entry; repeats the reset steps so it also works
     * when called on its own.
     */
    private fun loadAllChannels() {
        rvChannels.adapter = null
        skeletonLayout.showGridSkeleton()
        hideEmptyState()
        // Empty query returns all channels
        liveRepository.searchChannels("") { channels, _ ->
            if (!isAdded) return@searchChannels
            skeletonLayout.hide()
            // Null or empty results both hide the genre tabs and show an empty list.
            if (!channels.isNullOrEmpty()) {
                currentNetflyChannels = channels
                val mapped = mapNetflyChannels(channels)
                currentChannels = mapped
                updateGenreTabs(channels)
                setupChannelList(mapped)
            } else {
                currentNetflyChannels = emptyList()
                currentChannels = emptyList()
                setGenreTabsVisible(false)
                setupChannelList(emptyList())
            }
        }
    }

    /**
     * Both the first selection and later taps in by-property mode end here; the grouping is redone
     * from the full list each time.
     */
    private fun loadChannelsByPropriety(propriety: String) {
        skeletonLayout.showGridSkeleton()
        setGenreTabsVisible(false) // No genre tabs in proprieties mode
        // Fetch with empty query to get full list of channels and filter by category_property
        liveRepository.searchChannels(keyword = "") { channels, errorMessage ->
            onNamedChannelsLoaded(this, propriety, channels, errorMessage)
        }
    }

    /**
     * Channel logos and stream URLs are cleaned; the group is the raw property value, which may be
     * null or blank.
     */
    private fun mapNetflyChannels(list: List<NetflyChannel>): List<Channel> {
        return list.map {
            Channel(
                id = it.id,
                name = it.name,
                logo = it.logo?.let { l -> clean(l) },
                group = it.categoryProperty,
                streamUrl = pickPrimaryUrl(it.turboUrl, it.playUrlList)
            )
        }
    }

    // ── Playback Logic ────────────────────────────────────────────────────────

    private fun setupChannelList(channels: List<Channel>) {
        // The search filter always starts from this list, so it must be set before the search text
        // is cleared below.
        displayedChannels = channels

        // Update current index based on NEW list
        currentPlayingIndex = if (playingChannelId != -1) {
            // A playing channel missing from the new list gives -1, but playingChannelId is kept
            // so returning to its list highlights it again.
            channels.indexOfFirst { it.id == playingChannelId }
        } else -1

        if (searchQuery.isNotEmpty()) {
            // A search is active – clear it; the listener re-applies the filter
            etSearch?.setText("")
        } else {
            // Without an active search the list is drawn directly; with one, clearing the text is
            // what redraws it.
            renderChannelList(channels, hasQuery = false)
        }

        // The placeholder only covers the player when nothing is playing inline.
        if (playingChannelId == -1) {
            tvInlinePlaceholder?.visibility = View.VISIBLE
        }
    }

    /**
     * Draws a given, possibly filtered, list; the empty panel's texts depend on whether a search
     * produced the emptiness.
     */
    private fun renderChannelList(channels: List<Channel>, hasQuery: Boolean) {
        if (channels.isEmpty()) {
            showEmptyState(
                if (hasQuery) R.string.empty_filtered_title else R.string.empty_category_title,
                if (hasQuery) R.string.empty_filtered_subtitle else R.string.empty_category_subtitle,
                hasQuery = hasQuery
            )
        } else {
            hideEmptyState()
            // The detail line starts at the first channel until a row takes focus.
            updateFocusedChannelDetails(channels[0])
        }
        // A positive LivePlayerManager.currentChannelId wins over the local playingChannelId, so a
        // channel changed in fullscreen is the one highlighted on return. With neither set, the
        // index into currentChannels is used, and if that is out of range nothing is highlighted.
        val finalPlayingId = LivePlayerManager.currentChannelId.takeIf { it > 0 } ?: playingChannelId
        val activeId = if (finalPlayingId != -1) finalPlayingId
        else if (currentPlayingIndex in currentChannels.indices) currentChannels[currentPlayingIndex].id
        else null

        // A new adapter is built each time, so scroll position and row focus are not carried over.
        rvChannels.adapter = ChannelRowAdapter(
            channels         = channels,
            selectedId       = activeId,
            onChannelFocused = { channel -> updateFocusedChannelDetails(channel) },
            onChannelClicked = { channel -> playChannel(channel) }
        )
    }

    /**
     * Filters by substring, ignoring case; "news" matches "World News" and "Newsroom".
     */
    fun applySearchFilter() {
        val source = displayedChannels
        val filtered = if (searchQuery.isEmpty()) source
        else source.filter { it.name.contains(searchQuery, ignoreCase = true) }
        // An empty result with a query shows the filtered message and the clear button.
        renderChannelList(filtered, hasQuery = searchQuery.isNotEmpty())
    }

    /** Shows the empty-state panel. */
    private fun showEmptyState(
        titleRes: Int,
        subtitleRes: Int,
        hasQuery: Boolean = false
    ) {
        // The icon and its alpha are set the same for every empty case; only the texts and the
        // button vary.
        layoutEmptyState.visibility = View.VISIBLE
        emptyIcon.setImageResource(R.drawable.ic_search_off)
        emptyIcon.alpha = 0.35f
        emptyTitle.text = getString(titleRes)
        emptySubtitle.text = getString(subtitleRes)
        // The call-to-action shows only for an empty search result.
        emptyCta.visibility = if (hasQuery) View.VISIBLE else View.GONE
    }

    /**
     * Called before each load and whenever a non-empty list is drawn.
     */
    private fun hideEmptyState() {
        layoutEmptyState.visibility = View.GONE
    }

    private fun setupSearch() {
        // A GroupHeaderViewHolder built with kind 0 and this fragment is registered as the field's
        // text watcher.
        etSearch?.addTextChangedListener(GroupHeaderViewHolder(0, this))
        // Clearing the text goes through the same watcher as typing.
        btnClearSearch?.setOnClickListener { etSearch?.setText("") }
    }

    private fun updateFocusedChannelDetails(channel: Channel) {
        tvFocusedChannelName?.text = channel.name
        
        tvFocusedChannelDesc?.let {
            // Falls back from the channel's group to the current category's name, then to "Live
            // TV".
            val genre = channel.group ?: currentCategory?.name ?: "Live TV"
            it.text = "Category: " + genre
        }
    }

    /**
     * Sorts play URLs by sequence with missing ones last, then takes the first non-blank URL,
     * cleaned; for sequences 2, null and 1 where sequence 1 is blank, the sequence 2 URL wins. No
     * usable URL gives null.
     */
    fun pickPrimaryUrl(turboUrl: String?, playUrlList: List<NetflyPlayUrl>?): String? {
        val list = (playUrlList ?: emptyList()).sortedBy { it.sequence ?: Int.MAX_VALUE }
        val validUrl = list.firstOrNull { !it.playUrl.isNullOrBlank() }?.playUrl?.let { clean(it) }
        return validUrl
    }

    /**
     * The server list is whatever MediaSourceBuilder.distinctPlayUrls returns for the play URLs.
     */
    private fun buildServerList(turboUrl: String?, playUrlList: List<NetflyPlayUrl>?): List<String> =
        MediaSourceBuilder.distinctPlayUrls(playUrlList)

    private fun buildServerLabels(
        turboUrl: String?,
        playUrlList: List<NetflyPlayUrl>?,
        serverList: List<String>
    ): List<String> {
        // Labels come from MediaSourceBuilder when attached; otherwise each server gets a numbered
        // label from the server_number string.
        return if (context != null) MediaSourceBuilder.buildServerLabels(requireContext(), playUrlList, serverList)
        else serverList.mapIndexed { i,_ -> getString(R.string.server_number, i + 1) }
    }

    /**
     * One header map per server, in serverList order, from MediaSourceBuilder.
     */
    private fun buildServerHeaders(
        playUrlList: List<NetflyPlayUrl>?,
        serverList: List<String>
    ): List<Map<String, String>> = MediaSourceBuilder.buildHeaders(playUrlList, serverList)

    private fun buildServerUseP2P(
        playUrlList: List<NetflyPlayUrl>?,
        serverList: List<String>
    ): List<Boolean> {
        // Index boolean p2p preference by cleaned playUrl so we can match after dedup/sort
        val p2pMap = mutableMapOf<String, Boolean>()
        // Play URLs that clean to null or blank are skipped.
        playUrlList?.forEach { import ->
            val url = import.playUrl?.let { clean(it) }
            if (!url.isNullOrBlank()) {
                // A URL listed twice keeps the flag of its last entry.
                p2pMap[url] = import.useP2P
            }
        }
        // Map the ordered serverList back to a boolean preference, defaulting false (HTTP)
        return serverList.map { url -> p2pMap[clean(url)] ?: false }
    }

    /**
     * Removes every backtick and double quote, then trims outer whitespace.
     */
    private fun clean(s: String) = s.replace("`", "").replace("\"", "").trim()

    internal fun playChannel(channel: Channel) {
        // Show an interstitial ad, then play the channel
        AnalyticsHelper.showInterstitial(requireActivity()) {
            // Playback only continues from the interstitial's callback, so any ad shown comes
            // first.
            proceedToPlayChannel(channel)
        }
    }

    /**
     * Chooses between opening fullscreen, inline play from list data, and fetching the channel
     * first.
     */
    private fun proceedToPlayChannel(channel: Channel) {
        // -1 when the channel is not in currentChannels, for example during a reload that cleared
        // it.
        val idx = currentChannels.indexOfFirst { it.id == channel.id }

        // ── 1. Toggle ─────────────────────────────────────────────────────
        // Re-tapping the channel that is playing inline opens fullscreen.
        if (idx >= 0 && idx == currentPlayingIndex && playingChannelId == channel.id) {
            // The inline channel must match by both index and id, so a list change that moved it
            // does not count as a re-tap.
            openFullscreen()
            return
        }

        // ── 2. Play Inline (Fast Path) ─────────────────────────────────────
        // With Netfly channels loaded, the server lists come from them;
        // plain channel lists play from their streamUrl.
        if (idx >= 0) {
            // Netfly-backed lists play from their server lists; plain lists need a non-empty
            // streamUrl.
            if (currentNetflyChannels.isNotEmpty()) {
                playInline(idx, isPriority = false, startServerIndex = 0)
                return
            } else if (!channel.streamUrl.isNullOrEmpty()) {
                playInline(idx, isPriority = false, startServerIndex = 0)
                return
            }
        }

        // ── 3. Fallback: fetch channel details, then play ──────────────────
        skeletonLayout.showGridSkeleton()
        // Reached when the channel is not in the list or has no URL; onChannelLoaded hides the
        // skeleton and plays or shows a toast.
        liveRepository.findChannel(channel.id) { netflyChannel, errorMessage ->
            onChannelLoaded(this, channel, netflyChannel, errorMessage)
        }
    }

    // ── IN-LIST INLINE PLAYBACK ───────────────────────────────────────────────

    fun playInline(
        index: Int,
        isPriority: Boolean = false,
        startServerIndex: Int = 0,
        isMimeTypeRetry: Boolean = false
    ) {
        // Out-of-range indexes are ignored, including -1 from a failed lookup.
        if (index < 0 || index >= currentChannels.size) return
        // A MIME-type retry keeps its counter; any other start of playback resets it.
        if (!isMimeTypeRetry) {
            inlineMimeTypeRetryCount = 0
        }

        // The row is highlighted before the playlist lookup, so it is selected even if no URL is
        // found.
        val selectedId = currentChannels.getOrNull(index)?.id
        (rvChannels.adapter as? ChannelRowAdapter)?.setSelectedChannelId(selectedId)

        // Records the server being tried, starting from startServerIndex.
        inlineRetryCount = startServerIndex
        // Rebuilt on every call, so entry index of each PlaylistManager list describes
        // currentChannels[index].
        populatePlaylistManager()

        // vodCategories holds one server list per channel; a missing entry gives null.
        val serverList = (PlaylistManager.vodCategories.getOrNull(index) as List<String>?)
        // Kept for server fallback; an empty list when the channel has none.
        activeInlineServerList = serverList ?: emptyList()

        // Requested server, falling back to the first one
        val url = serverList?.getOrNull(startServerIndex)?.takeIf { it.isNotBlank() }
            ?: serverList?.firstOrNull()?.takeIf { it.isNotBlank() }

        // Priority calls end silently; user-started plays show a no-data toast.
        if (url.isNullOrBlank()) {
            if (!isPriority) {
                Toast.makeText(context, getString(R.string.no_data), Toast.LENGTH_SHORT).show()
            }
            return
        }

        // Headers for the requested server, or an empty map when any level is missing.
        val headers = (PlaylistManager.recentItems.getOrNull(index) as List<Map<String, String>>?)?.getOrNull(startServerIndex) ?: emptyMap()
        // Local proxy URLs get no extra headers
        val requestHeaders = if (url.contains("127.0.0.1")) emptyMap() else headers
        // These DRM values are read from PlaylistManager's parallel lists at the same index; each
        // is null when absent.
        val licenseUrl = (PlaylistManager.historyItems as List<String?>).getOrNull(index)
        val kid = PlaylistManager.epgEntries.getOrNull(index) as String?
        val key = PlaylistManager.tags.getOrNull(index) as String?
        val drmKeyId = PlaylistManager.hiddenItems.getOrNull(index) as String?
        val drmType = (PlaylistManager.pinnedItems as List<String?>).getOrNull(index)
        // Set only after a URL was found, so a failed start leaves the previous index.
        currentPlayingIndex = index

        // Remember the last played channel of this category
        val categoryIdForPrefs = currentCategory?.id ?: -1
        // Saves the last played channel id under a key per category, such as last_channel_cat_12;
        // no category means nothing is saved.
        if (categoryIdForPrefs != -1 && index >= 0 && index < currentChannels.size) {
            context?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                ?.edit()
                ?.putInt("last_channel_cat_$categoryIdForPrefs", currentChannels[index].id)
                ?.apply()
        }

        // The placeholder goes and the spinner shows until startInlinePlayer changes them.
        playerContainer?.visibility = View.VISIBLE
        tvInlinePlaceholder?.visibility = View.GONE
        inlineCtrlTitle?.text = currentChannels[index].name
        inlinePlayerProgress?.visibility = View.VISIBLE

        // releaseInlinePlayer also clears playingChannelId, so it runs before the id is set again
        // below.
        if (inlinePlayerView == null || LivePlayerManager.mainPlayer == null) {
            releaseInlinePlayer()
        }
        playingChannelId = currentChannels.getOrNull(index)?.id ?: -1

        // startInlinePlayer runs on the main thread inside lifecycleScope, receiving the resolved
        // URL, headers, DRM values and this fragment.
        lifecycleScope.launch(Dispatchers.Main) {
            startInlinePlayer(
                url, requestHeaders, drmKeyId, kid, key, drmType, licenseUrl,
                isMimeTypeRetry, this@CategoriesFragment, index, isPriority
            )
        }
    }

    /** Fills the shared playlist with the channels of the current list. */
    fun populatePlaylistManager() {
        // Parallel lists: each loop pass adds one entry to every list, so entry i of each list
        // describes the same channel.
        val names = ArrayList<String>()
        val logos = ArrayList<String>()
        val ids = ArrayList<Int>()
        val urls = ArrayList<String>()
        val serverLists = ArrayList<List<String>>()
        val serverLabels = ArrayList<List<String>>()
        val serverHeaders = ArrayList<List<Map<String, String>>>()
        val serverUseP2P = ArrayList<List<Boolean>>()
        val drmKeyIds = ArrayList<String?>()
        val kids = ArrayList<String?>()
        val keys = ArrayList<String?>()
        val drmTypes = ArrayList<String?>()
        val licenseUrls = ArrayList<String?>()

        // Netfly channels in the order of the displayed list
        val netflyChannels = if (currentNetflyChannels.isNotEmpty()) {
            // Follows currentChannels order; channels with no Netfly record of the same id are
            // left out.
            currentChannels.mapNotNull { channel -> currentNetflyChannels.firstOrNull { it.id == channel.id } }
        } else {
            emptyList()
        }

        // Netfly records give full server lists, labels, headers and DRM data; plain channels get
        // one server each.
        if (netflyChannels.isNotEmpty()) {
            for (channel in netflyChannels) {
                val serverList = buildServerList(channel.turboUrl, channel.playUrlList)
                val labels = buildServerLabels(channel.turboUrl, channel.playUrlList, serverList)
                val headers = buildServerHeaders(channel.playUrlList, serverList)
                val useP2P = buildServerUseP2P(channel.playUrlList, serverList)
                names.add(channel.name)
                logos.add(channel.logo?.let { clean(it) } ?: "")
                ids.add(channel.id)
                // The first server is the default URL, or "" when the list is empty.
                urls.add(serverList.firstOrNull() ?: "")
                serverLists.add(serverList)
                serverLabels.add(labels)
                serverHeaders.add(headers)
                serverUseP2P.add(useP2P)
                // DRM values are taken from the first play URL only, whatever server is later
                // chosen.
                drmKeyIds.add(channel.playUrlList?.firstOrNull()?.drmKeyId)
                kids.add(channel.playUrlList?.firstOrNull()?.resolveKid())
                keys.add(channel.playUrlList?.firstOrNull()?.resolveKey())
                drmTypes.add(channel.playUrlList?.firstOrNull()?.resolveDrmType())
                licenseUrls.add(channel.playUrlList?.firstOrNull()?.resolveLicenseUrl())
            }
        } else {
            // Each plain channel gets one server built from its cleaned stream URL, one numbered
            // label, no headers, P2P off and no DRM.
            for (channel in currentChannels) {
                val url = channel.streamUrl?.let { clean(it) } ?: ""
                names.add(channel.name)
                logos.add(channel.logo?.let { clean(it) } ?: "")
                ids.add(channel.id)
                urls.add(url)
                serverLists.add(listOf(url))
                serverLabels.add(listOf(getString(R.string.server_number, 1)))
                serverHeaders.add(listOf(emptyMap()))
                serverUseP2P.add(listOf(false))
                drmKeyIds.add(null)
                kids.add(null)
                keys.add(null)
                drmTypes.add(null)
                licenseUrls.add(null)
            }
        }

        // playInline reads these back by index: vodCategories gives servers, recentItems headers,
        // historyItems license URLs, epgEntries and tags the two key values, hiddenItems key ids
        // and pinnedItems DRM types.
        PlaylistManager.movies = names
        PlaylistManager.series = logos
        PlaylistManager.liveCategories = ids
        PlaylistManager.channels = urls
        PlaylistManager.vodCategories = serverLists
        PlaylistManager.seriesCategories = serverLabels
        PlaylistManager.recentItems = serverHeaders
        PlaylistManager.rowCache = serverUseP2P
        PlaylistManager.hiddenItems = drmKeyIds
        PlaylistManager.epgEntries = kids
        PlaylistManager.tags = keys
        PlaylistManager.pinnedItems = drmTypes
        PlaylistManager.historyItems = licenseUrls
    }

    /**
     * Only detaches the view and clears the local reference and id; the shared player stays with
     * LivePlayerManager.
     */
    private fun releaseInlinePlayer() {
        inlinePlayerView?.let { LivePlayerManager.detachView(it) }
        inlinePlayer = null
        playingChannelId = -1
    }

    /**
     * Resets the inline player UI to its idle state (placeholder shown)
     * without touching the shared player.
     */
    private fun resetInlineUi() {
        // The container stays visible with the placeholder over it.
        playerContainer?.visibility = View.VISIBLE
        tvInlinePlaceholder?.visibility = View.VISIBLE
        inlinePlayerProgress?.visibility = View.GONE

        (rvChannels.adapter as? ChannelRowAdapter)?.setSelectedChannelId(null)
        // Both are cleared, so no row stays highlighted and fullscreen is blocked until a new
        // play.
        playingChannelId    = -1
        currentPlayingIndex = -1
    }

    /**
     * Syncs this Fragment's UI state with [PlayerManager] without releasing
     * the shared player.
     */
    fun syncActiveChannelWithPlayerManager() {
        // A value of 0 or less means LivePlayerManager has no active channel.
        val activeId = LivePlayerManager.currentChannelId
        if (activeId <= 0) {
            resetInlineUi()
            return
        }

        // The shared player's channel becomes the local playing channel, even if it is not in this
        // list.
        playingChannelId = activeId

        // Found in the list, it is highlighted and titled; the index is left as is otherwise.
        val idx = currentChannels.indexOfFirst { it.id == activeId }
        if (idx != -1) {
            currentPlayingIndex = idx
            (rvChannels.adapter as? ChannelRowAdapter)?.setSelectedChannelId(activeId)
            inlineCtrlTitle?.text = currentChannels[idx].name
        } else {
            // Playing channel not in the current list — use the cached playlist info
            val cachedIdx = PlaylistManager.liveCategories.indexOf(activeId)
            // The title falls back to the name cached in PlaylistManager.movies; a blank name
            // leaves the title unchanged.
            if (cachedIdx != -1) {
                val cachedName = (PlaylistManager.movies.getOrNull(cachedIdx) as String?).orEmpty()
                if (cachedName.isNotBlank()) inlineCtrlTitle?.text = cachedName
            }
        }

        // The player area is shown without starting playback; playback state stays with
        // LivePlayerManager.
        playerContainer?.visibility = View.VISIBLE
        tvInlinePlaceholder?.visibility = View.GONE

        // Keep the buffering spinner only if the player is still loading or playing
        val playerState = LivePlayerManager.mainPlayer?.playbackState
        // The spinner is hidden unless the shared player is buffering or playing.
        if (playerState != Player.STATE_BUFFERING && !(LivePlayerManager.mainPlayer?.isPlaying ?: false)) {
            inlinePlayerProgress?.visibility = View.GONE
        }
    }

    /**
     * Releases the inline player and shows the controller with the channel title.
     */
    fun showInlineNeedsFullscreen(channelName: String) {
        // Detaching also clears playingChannelId, so a later tap on the channel starts it again
        // instead of opening fullscreen.
        releaseInlinePlayer()
        playerContainer?.visibility = View.VISIBLE
        inlineCtrlTitle?.text = channelName
        inlinePlayerProgress?.visibility = View.GONE
        // The controller stays visible so the title and fullscreen button can be reached.
        inlinePlayerView?.showController()
    }

    /**
     * Muting silences both players; unmuting turns up only one of them.
     */
    private fun toggleMute() {
        isMuted = !isMuted
        if (isMuted) {
            LivePlayerManager.mainPlayer?.volume = 0f
            LivePlayerManager.externalAudioPlayer?.volume = 0f
        } else {
            // Unmute whichever player is active
            if (LivePlayerManager.externalAudioEnabled && LivePlayerManager.externalAudioPlayer != null) {
                // With external audio on and its player present, that player carries the sound and
                // the main player stays silent.
                LivePlayerManager.mainPlayer?.volume = 0f
                LivePlayerManager.externalAudioPlayer?.volume = 1f
            } else {
                LivePlayerManager.mainPlayer?.volume = 1f
                LivePlayerManager.externalAudioPlayer?.volume = 0f
            }
        }
        
        // The icon follows the local flag, not the players' volumes.
        btnInlineMute?.setImageResource(
            if (isMuted) R.drawable.ic_volume_off_white_24dp else R.drawable.ic_volume_up_white_24dp
        )
    }


    // ── PIP mode ──────────────────────────────────────────────────────────────

    /**
     * Called by [MainActivity] when PIP mode changes: hides the lists while in
     * PIP and restores them, re-attaching the inline player, afterwards.
     */
    fun onPipModeChanged(isPip: Boolean) {
        // LivePlayerManager is told first, so onPause and onResume see the PIP flag.
        LivePlayerManager.setPipActive(isPip)

        // In PIP only the player remains; its controller is disabled and hidden.
        if (isPip) {
            rvCategories.visibility = View.GONE
            tabGenre.visibility     = View.GONE
            rvChannels.visibility   = View.GONE
            searchBar?.visibility    = View.GONE
            dividerGenre?.visibility = View.GONE
            inlinePlayerView?.useController = false
            inlinePlayerView?.hideController()
        } else {
            rvCategories.visibility = View.VISIBLE
            rvChannels.visibility   = View.VISIBLE
            if (!isTv) searchBar?.visibility = View.VISIBLE
            // Genre tabs come back only if they were shown before PIP.
            setGenreTabsVisible(genreTabsShown)

            inlinePlayerView?.useController = true
            inlinePlayerView?.showController()

            // Move the player back to our own PlayerView unless fullscreen owns it
            if (!LivePlayerManager.isFullscreen) {
                // The view is attached again and playback resumed; a fullscreen screen keeps the
                // player otherwise.
                inlinePlayerView?.let { LivePlayerManager.attachView(it, true) }
                LivePlayerManager.resume()
            }
        }
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    fun openFullscreen() {
        // Needs a playing index; the flag stops a second tap from starting another navigation.
        if (currentPlayingIndex < 0 || isNavigatingToFullscreen) return
        isNavigatingToFullscreen = true
        
        // playingChannelId stays set so the channel is still active on return.
        LivePlayerManager.pause()
        // The inline view is detached so the fullscreen screen can take the shared player.
        inlinePlayerView?.let { LivePlayerManager.detachView(it) }

        // The playing index is passed on, and the playlist built by populatePlaylistManager is
        // left in place.
        launchWithPlaylistManager(currentPlayingIndex)
    }

    private fun launchWithPlaylistManager(index: Int) {
        // loadCategoryPlayback runs in a coroutine in lifecycleScope with that index.
        lifecycleScope.launch { loadCategoryPlayback(index) }
    }

    /**
     * Steps one channel back or forward, stopping at the ends.
     */
    private fun playRelativeChannel(direction: Int) {
        if (currentChannels.isEmpty()) return
        
        val n = currentChannels.size
        // If current index is invalid, recover using playingChannelId
        var base = currentPlayingIndex
        // An invalid index is recovered from the playing id's position in PlaylistManager's id
        // list, else 0.
        if (base !in 0 until n) {
            if (playingChannelId != -1) {
                base = PlaylistManager.liveCategories.indexOf(playingChannelId)
                if (base == -1) base = 0
            } else {
                base = 0
            }
        }

        // Clamped to the list: with 10 channels at index 9, +1 stays 9, and at 0, -1 stays 0.
        val nextIdx = (base + direction).coerceIn(0, n - 1)
        // No call when the clamp left the index unchanged, so nothing restarts at either end.
        if (nextIdx != currentPlayingIndex) {
             playInline(nextIdx, isPriority = false, startServerIndex = 0)
        }
    }

    // ── Navigation state ──────────────────────────────────────────────────────

    /** Flag set before any fullscreen intent is fired, cleared in onResume. */
    private var isNavigatingToFullscreen = false

    // ── Inline Player State Listener ──────────────────────────────────────────
    private val livePlayerStateListener = InlinePlayerVisibilityHandler(this)

    /**
     * Restores toolbar, listener, player view and mute state after returning from fullscreen, PIP
     * or another screen.
     */
    override fun onResume() {
        super.onResume()
        // Cleared here because returning from fullscreen resumes this fragment.
        isNavigatingToFullscreen = false
        val mainActivity = activity as? MainActivity
        // The toolbar title follows the mode: the categories title in selection mode, the category
        // name otherwise.
        if (categoryId == -1) {
            mainActivity?.setToolbarTitle(getString(R.string.title_categories))
        } else {
            mainActivity?.setToolbarTitle(categoryName)
        }
        
        // Register Inline Observer for Fallbacks
        if (!LivePlayerManager.modeListeners.contains(livePlayerStateListener)) {
            // Guarded so repeated resumes do not add the listener twice; onPause removes it.
            LivePlayerManager.modeListeners.add(livePlayerStateListener)
        }
        
        // Re-attach inline player surface unless fullscreen or PIP owns it
        val isPipActive = (mainActivity != null &&
            mainActivity.isInPictureInPictureMode) || LivePlayerManager.isPipActive
        
        // Only when neither fullscreen nor PIP owns the player is it re-attached here.
        if (!LivePlayerManager.isFullscreen && !isPipActive) {
            inlinePlayerView?.let { LivePlayerManager.attachView(it, true) }

            // Sync mute state from actual player volume (in case fullscreen changed it)
            isMuted = (LivePlayerManager.mainPlayer?.volume ?: 1f) == 0f && (LivePlayerManager.externalAudioPlayer?.volume ?: 0f) == 0f
            btnInlineMute?.setImageResource(
                if (isMuted) R.drawable.ic_volume_off_white_24dp else R.drawable.ic_volume_up_white_24dp
            )
            val hasActiveInfo = LivePlayerManager.currentChannelId > 0
            // Playback resumes only when LivePlayerManager has an active channel.
            if (hasActiveInfo) LivePlayerManager.resume()
        }

        // Hide the progress spinner unless the player is buffering or playing
        val pState = LivePlayerManager.mainPlayer?.playbackState
        // Hides the spinner left from before the pause unless the player is loading or playing.
        if (pState != Player.STATE_BUFFERING && !(LivePlayerManager.mainPlayer?.isPlaying ?: false)) {
            inlinePlayerProgress?.visibility = View.GONE
        }

        // Restore UI from PlayerManager state; no active channel means idle UI
        if (LivePlayerManager.currentChannelId <= 0) {
            // No active channel means the idle UI; otherwise the UI syncs to the active one.
            resetInlineUi()
            return
        }
        syncActiveChannelWithPlayerManager()
    }

    /**
     * Removes the listener and the keep-screen-on flag whenever the fragment leaves the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        val listener = livePlayerStateListener
        LivePlayerManager.modeListeners.remove(listener)
        inlinePlayerView?.keepScreenOn = false
        
        // Pause inline player only when we're NOT going fullscreen and not entering PIP
        val currentActivity = activity
        // PIP counts as active if the activity reports it or LivePlayerManager has the flag.
        val isEnteringPip = (currentActivity != null &&
            currentActivity.isInPictureInPictureMode) || LivePlayerManager.isPipActive
        // The player keeps playing when going to fullscreen or into PIP; any other pause stops it.
        if (!isNavigatingToFullscreen && !isEnteringPip && !LivePlayerManager.isFullscreen) {
            LivePlayerManager.pause()
        }
    }
}
