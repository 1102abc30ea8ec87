/*
 * Shows one title's detail screen. onCreate picks a provider from the fragment arguments.
 * onViewCreated binds the views, adapts the poster, focus and layout for TV, and shows a
 * shimmering skeleton while the provider loads the title on the IO dispatcher, then switches to
 * the content or error view on the main thread. For series-like types the title is loaded again,
 * and the episodes are filtered by season, search text and sort direction into a reused
 * EpisodeAdapter. Picking an episode goes through AnalyticsHelper.showInterstitial, then builds a
 * player Intent and fills the shared PlaybackState, and the launcher's result callback reloads the
 * episodes.
 */
package com.telsara.app.ui.movies

import com.telsara.app.ui.downloads.DownloadOptionsBottomSheet
import com.telsara.app.providers.SubtitleFile
import com.telsara.app.providers.ExtractorLink
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.telsara.app.R
import com.telsara.app.providers.Episode
import com.telsara.app.providers.LoadResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.VodPlayerActivity
import com.telsara.app.util.AnalyticsHelper
import app.vod.EpisodeAdapter
import app.vod.MovieDetailsCallback
import app.data.download.WatchHistory
import app.data.download.DownloadedItem
import app.db.tasks.ContentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import playback.PlaybackState
import com.google.android.material.snackbar.Snackbar

/**
 * A Fragment built through newInstance so that the arguments onCreate reads are present; provider
 * and repository are set in onCreate, which the fragment lifecycle runs before
 * onViewCreated and onResume use them.
 */
class MovieDetailsFragment : Fragment() {

    /**
     * The skeleton, error text and content layout are the three load states; at most one is meant
     * to be visible once loading settles.
     */
    lateinit var skeletonLayout: com.telsara.app.ui.widget.SkeletonLayout
    lateinit var tvError: TextView
    lateinit var contentLayout: View

    // UI Views
    private lateinit var imgBackdrop: android.widget.ImageView
    private lateinit var imgPoster: android.widget.ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvYear: TextView
    private lateinit var tvCountry: TextView
    private lateinit var tvRating: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvCorner: TextView
    private lateinit var tvGenres: TextView
    private lateinit var tvAudioLanguages: TextView
    private lateinit var tvSubtitleLanguages: TextView
    private lateinit var tvDescription: TextView
    lateinit var btnPlay: com.google.android.material.button.MaterialButton
    lateinit var btnMyList: com.google.android.material.button.MaterialButton
    /**
     * Nullable, and every use goes through ?., so the code copes with findViewById finding no
     * btn_download.
     */
    private var btnDownload: com.google.android.material.button.MaterialButton? = null

    /**
     * EpisodeAdapter hides the per-episode download buttons when this is true: the screen shows
     * no download button of its own (btn_download missing or hidden).
     */
    val downloadsDisabled: Boolean
        get() = btnDownload?.isVisible != true
    
    private lateinit var tvCastLabel: TextView
    private lateinit var rvCast: androidx.recyclerview.widget.RecyclerView
    private lateinit var rvEpisodes: androidx.recyclerview.widget.RecyclerView
    private lateinit var layoutEpisodeControls: View
    lateinit var btnSortEpisodes: android.widget.ImageButton
    private lateinit var etSearchEpisodes: android.widget.EditText
    private lateinit var tilSearchEpisodes: com.google.android.material.textfield.TextInputLayout
    private lateinit var rvRecommendations: androidx.recyclerview.widget.RecyclerView

    private lateinit var tabLayout: com.google.android.material.tabs.TabLayout
    lateinit var layoutSeasonsRail: android.widget.LinearLayout
    private lateinit var layoutEpisodesContainer: View
    private lateinit var layoutRecommendationsContainer: View

    /**
     * Set once in onViewCreated from the UI mode, and read by the focus wiring, styleButton and
     * updateMyListButton.
     */
    private var isTv = false
    /**
     * Cleared in onDestroyView once the view hierarchy has been torn down.
     */
    private var viewReady = false
    /**
     * Holds at most one dialog; showLoading replaces it and dismissLoadingDialog clears it.
     */
    private var loadingDialog: androidx.appcompat.app.AlertDialog? = null
    private var dataLoaded = false
    private var episodesLoaded = false

    
    /**
     * Stays null until a load succeeds. onResume and the player callback check it before
     * reloading, and onViewCreated reuses it instead of calling provider.load again.
     */
    var loadResponse: LoadResponse? = null
    lateinit var movieUrl: String
    /**
     * Mirrors the last value given to updateMyListButton; the TV focus listener uses it as the My
     * List button's selected state.
     */
    private var isFavorite = false
    /**
     * Set by MovieDetailsClickListener while a My List change or a Play start is under way, so a
     * second tap does nothing; MovieDetailsLoader 3 clears the first, the player's return the second.
     */
    var isMyListBusy = false
    var isPlayBusy = false

    /** The stored content: watch history and favorites (MoviesPageLoader kind 3 reads it). */
    lateinit var repository: ContentRepository
    /**
     * Compared with Episode.season in filterEpisodes, set by the seasons rail (SeasonClickListener),
     * and reset to 1 whenever a search query is entered.
     */
    internal var currentSeason = 1
    /** The seasons of allEpisodes in order, one per button of the seasons rail (fillSeasonsRail). */
    internal var seasonNumbers: List<Int> = emptyList()
    internal var allEpisodes: List<Episode> = emptyList()
    /**
     * The last output of filterEpisodes, kept so onResume can push the same list again without
     * refiltering.
     */
    private var filteredEpisodes: List<Episode> = emptyList()
    private var recommendedItems: List<Episode> = emptyList()
    private var castMembers: List<Any> = emptyList()
    private var genreNames: List<Any> = emptyList()

    /**
     * The direction flipped by the sort button, and the trimmed search text from the episode
     * search field; both feed filterEpisodes.
     */
    internal var sortAscending = true
    var episodeSearchQuery = ""

    /**
     * These three are handed to EpisodeAdapter and compared by equality in updateEpisodeList to
     * decide whether a rebind is needed.
     */
    internal var downloadedIds: Set<Any> = emptySet()
    // Held as Any; cast to a map where used
    internal var downloadItemsMap: Any = emptyMap<String, Any>()
    var watchHistoryMap: Any = emptyMap<String, Any>()

    lateinit var provider: com.telsara.app.providers.MainAPI
    var downloadItem: DownloadedItem? = null
    
    /**
     * Registered in a property initializer, so registration happens while the fragment is
     * constructed, as the Activity Result API requires. The result itself is ignored; returning
     * from the player only triggers an episode reload.
     */
    val playerLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { _ ->
        // Refresh episode progress on return
        if (loadResponse != null) {
            isPlayBusy = false
            btnPlay.isEnabled = true
            lifecycleScope.launch { app.vod.MovieDetailsLoader(this@MovieDetailsFragment, loadResponse!!, 1).load() }
            loadEpisodesIfSeries()
        }
    }

    /** My List toggles for the title (MovieDetailsLoader 3). */
    internal suspend fun onMyListClicked(response: LoadResponse) {
        app.vod.MovieDetailsLoader(this, response, 3).load()
    }

    /** A series' Play: the saved episode, else the first (MovieDetailsLoader's default case). */
    internal suspend fun onVodItemClicked(response: LoadResponse) {
        app.vod.MovieDetailsLoader(this, response, 5).load()
    }

    companion object {
        /**
         * providerName is stored only when non-null, so onCreate falls back to a URL-based
         * provider lookup when it is absent.
         */
        fun newInstance(url: String, providerName: String? = null): MovieDetailsFragment {
            val fragment = MovieDetailsFragment()
            val args = Bundle()
            args.putString("movie_url", url)
            if (providerName != null) args.putString("provider_name", providerName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        movieUrl = arguments?.getString("movie_url") ?: ""
        
        // Smart Source Selection (Respect Explicit Provider Name)
        val explicitProviderName = arguments?.getString("provider_name")
        // A non-blank explicit name wins. A null, empty or whitespace-only name makes
        // isNullOrBlank true, so the provider is chosen from movieUrl instead.
        provider = if (!explicitProviderName.isNullOrBlank()) {
            com.telsara.app.providers.ProviderFactory.getProviderByName(explicitProviderName)
        } else {
            com.telsara.app.providers.ProviderFactory.getProviderByUrl(movieUrl)
        }
        
        repository = ContentRepository(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_movie_details, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dismissLoadingDialog()
        viewReady = false
    }

    override fun onResume() {
        super.onResume()
        // Nothing happens until the first load has succeeded. The cached list is pushed again, and
        // updateEpisodeList returns early if nothing changed; series are then reloaded so progress
        // made in the player can show.
        if (loadResponse != null) {
            lifecycleScope.launch(Dispatchers.Main) {
                updateEpisodeList(filteredEpisodes)
            }
            loadEpisodesIfSeries()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize UI
        skeletonLayout = view.findViewById(R.id.skeleton_layout)
        tvError = view.findViewById(R.id.tv_error)
        contentLayout = view.findViewById(R.id.content_layout)

        imgBackdrop = view.findViewById(R.id.img_backdrop)
        imgPoster = view.findViewById(R.id.img_poster)
        tvTitle = view.findViewById(R.id.tv_title)
        tvYear = view.findViewById(R.id.tv_year)
        tvCountry = view.findViewById(R.id.tv_country)
        tvRating = view.findViewById(R.id.tv_rating)
        tvDuration = view.findViewById(R.id.tv_duration)
        val tvQualityBadge = view.findViewById<TextView>(R.id.tv_quality_badge)
        tvCorner = view.findViewById(R.id.tv_corner)
        tvGenres = view.findViewById(R.id.tv_genres)
        tvAudioLanguages = view.findViewById(R.id.tv_audio_languages)
        tvSubtitleLanguages = view.findViewById(R.id.tv_subtitle_languages)
        tvDescription = view.findViewById(R.id.tv_description)
        btnPlay = view.findViewById(R.id.btn_play)
        btnMyList = view.findViewById(R.id.btn_my_list)
        btnDownload = view.findViewById(R.id.btn_download)
        
        tvCastLabel = view.findViewById(R.id.tv_cast_label)
        rvCast = view.findViewById(R.id.rv_cast)
        val tvEpisodesLabel = view.findViewById<TextView>(R.id.tv_episodes_label)
        rvEpisodes = view.findViewById(R.id.rv_episodes)
        layoutEpisodeControls = view.findViewById(R.id.layout_episode_controls)
        val spinnerSeasons = view.findViewById<android.widget.Spinner>(R.id.spinner_seasons)
        btnSortEpisodes = view.findViewById(R.id.btn_sort_episodes)
        tilSearchEpisodes = view.findViewById(R.id.til_search_episodes)
        etSearchEpisodes = view.findViewById(R.id.et_search_episodes)
        val tvRecommendationsLabel = view.findViewById<TextView>(R.id.tv_recommendations_label)
        rvRecommendations = view.findViewById(R.id.rv_recommendations)

        // New Views Initialization
        tabLayout = view.findViewById(R.id.tab_layout_details)
        layoutSeasonsRail = view.findViewById(R.id.layout_seasons_rail)
        layoutEpisodesContainer = view.findViewById(R.id.layout_episodes_container)
        layoutRecommendationsContainer = view.findViewById(R.id.layout_recommendations_container)

        // Banner Ad
        val bannerWebView = view.findViewById<WebView>(R.id.banner_webview)
        com.telsara.app.util.BannerHelper.loadBanner(bannerWebView)

        // TV detection via UiModeManager
        val context = requireContext()
        // Both the safe cast and the catch fall back to false, so any failure to read the UI mode
        // gives the phone layout.
        isTv = try {
             val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
             uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) { false }

        // The poster is hidden when this dimension resolves to 0 for the current configuration;
        // any positive width keeps it.
        val posterWidth = resources.getDimensionPixelSize(R.dimen.detail_poster_width)
        // If width is 0, hide poster views
        val showPoster = posterWidth > 0
        imgPoster.isVisible = showPoster
        
        // Hide poster container if exists
        val cardPoster = view.findViewById<View?>(R.id.card_poster)
        if (cardPoster != null) cardPoster.isVisible = showPoster

        // Without the poster, layout_info's start edge would point at a hidden view, so it is
        // re-anchored to the parent.
        if (!showPoster) {
            // layout_info is anchored to the parent instead of the poster
            val layoutInfo = view.findViewById<View?>(R.id.layout_info)
            val params = layoutInfo?.layoutParams
            if (params is androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
                // -1 is ConstraintLayout's unset value, which drops the start-to-end link to the
                // poster; setting layoutParams again triggers a relayout with the new anchor.
                params.startToEnd = -1
                params.startToStart = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                layoutInfo?.layoutParams = params
            }
        }

        // Drop the CoordinatorLayout behavior of the content on TV
        if (isTv) {
            val contentLayoutView = contentLayout
            val params = contentLayoutView.layoutParams
            // With the behavior set to null, CoordinatorLayout no longer drives the content
            // layout's position; the params must be reassigned for the change to apply.
            if (params is androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) {
                params.behavior = null
                contentLayoutView.layoutParams = params
            }
        }

        // Hide Search on TV
        tilSearchEpisodes.isVisible = !isTv

        // Buttons are focusable for D-pad use but not in touch mode, so touching them never moves
        // focus onto them.
        if (isTv) {
            btnPlay.isFocusable = true
            btnPlay.isFocusableInTouchMode = false
            btnMyList.isFocusable = true
            btnMyList.isFocusableInTouchMode = false
            btnDownload?.isFocusable = true
            btnDownload?.isFocusableInTouchMode = false

            // Button Group RTL Navigation Wiring
            val isRtl = resources.configuration.layoutDirection == android.util.LayoutDirection.RTL
            
            // Visible buttons in layout order, reversed for RTL so left/right match what the user sees
            val orderedButtons = listOfNotNull(btnPlay, btnMyList, btnDownload).filter { it.isVisible }
            // In LTR the chain is Play, My List, Download. Play's left target is Play itself and
            // Download's right target is Download itself, so focus stops at the ends of the row
            // instead of leaving the button group. Hidden buttons are skipped, and RTL reverses
            // the chain.
            val navigationList = if (isRtl) orderedButtons.reversed() else orderedButtons

            navigationList.forEachIndexed { index, btn ->
                 val left = navigationList.getOrNull(index - 1)
                 val right = navigationList.getOrNull(index + 1)
                 
                 btn.nextFocusLeftId = left?.id ?: btn.id
                 btn.nextFocusRightId = right?.id ?: btn.id
            }

            // These listeners run on both focus gain and focus loss; styleButton checks hasFocus
            // itself. When unfocused, Play is always styled as selected and Download never is.
            btnPlay.setOnFocusChangeListener { _, _ -> styleButton(btnPlay, true) }
            btnMyList.setOnFocusChangeListener { _, _ -> styleButton(btnMyList, isFavorite) }
            btnDownload?.setOnFocusChangeListener { _, _ -> styleButton(btnDownload!!, false) }
        } else {
            // Disable Ripple and Focus for Minimal Look
            btnPlay.isFocusable = false
            btnPlay.isFocusableInTouchMode = false
            btnPlay.isClickable = true
            btnPlay.stateListAnimator = null // Disable elevation animations (lift effect)
            
            btnMyList.isFocusable = false
            btnMyList.isFocusableInTouchMode = false
            btnMyList.isClickable = true
            btnMyList.stateListAnimator = null
            
            btnDownload?.isFocusable = false
            btnDownload?.isFocusableInTouchMode = false
            btnDownload?.isClickable = true
            btnDownload?.stateListAnimator = null
        }

        btnDownload?.setOnClickListener(app.vod.MovieDetailActionListener(this, 0))
        tabLayout.addOnTabSelectedListener(com.telsara.app.ui.TabSelectionListener(1, this))

        btnSortEpisodes.setOnClickListener {
            // The flag is flipped first, so the content description and the refiltered list both
            // reflect the new direction.
            sortAscending = !sortAscending
             // Update content description
             btnSortEpisodes.contentDescription = if (sortAscending) 
                 getString(R.string.cd_sort_episodes_asc) else getString(R.string.cd_sort_episodes_desc)
             // Re-filter/sort
             filterEpisodes()
        }

        // Search Listener
        etSearchEpisodes.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // A non-empty query forces season 1, and filterEpisodes filters by season before
                // it searches. For example, the query "3" matches "Episode 3", "Episode 13" and
                // "Episode 30", but only within season 1.
                episodeSearchQuery = s?.toString()?.trim() ?: ""
                // Reset season when a search is entered
                if (episodeSearchQuery.isNotEmpty()) {
                    currentSeason = 1
                }
                filterEpisodes()
            }
        })

        // lifecycleScope launches on the main dispatcher. The first call creates the adapter with
        // the current list; the second finds the same data already set and returns early.
        lifecycleScope.launch { updateEpisodeList(filteredEpisodes) }
        lifecycleScope.launch { updateEpisodeList(filteredEpisodes) }
        // The title's downloads (the movie's own row, its episodes' rows) follow the table while
        // the view shows; each change refilters, so the episode rows show it.
        viewLifecycleOwner.lifecycleScope.launch {
            repository.downloadDao.observeItems().collect { items ->
                downloadItemsMap = items.filter { it.contentId.startsWith(movieUrl) }.associateBy { it.contentId }
                downloadItem = items.find { it.contentId == movieUrl }
                filterEpisodes()
            }
        }

        // Default State
        if (loadResponse == null) {
             skeletonLayout.visibility = View.VISIBLE
             // The old children are cleared before inflating, so repeated calls never stack
             // several skeleton copies.
             skeletonLayout.removeAllViews()
             val inflater = LayoutInflater.from(skeletonLayout.context)
             inflater.inflate(R.layout.layout_skeleton_details, skeletonLayout, true)
             skeletonLayout.runPulseAnimation()
             contentLayout.visibility = View.GONE
        }
        tvError.visibility = View.GONE

        // The network load runs on IO and every view change runs on Main. A null response shows
        // the error text and leaves the content hidden.
        lifecycleScope.launch(Dispatchers.IO) {
            val response = loadResponse ?: provider.load(movieUrl)
            withContext(Dispatchers.Main) {
                skeletonLayout.visibility = View.GONE
                if (response == null) {
                    tvError.visibility = View.VISIBLE
                    return@withContext
                }
                loadResponse = response
                dataLoaded = true
                contentLayout.visibility = View.VISIBLE
                tvTitle.text = response.title
                bindDetails(response)
                loadEpisodesIfSeries()
            }
        }
    }

    /**
     * Fills the details from a loaded response: the facts line, plot, art, the cast row, the
     * episodes (filterEpisodes shows the current season) and the "more like this" grid, whose
     * items open their own details (MovieDetailsCallback 0).
     */
    private fun bindDetails(response: LoadResponse) {
        tvYear.text = response.year?.toString() ?: ""
        tvCountry.text = response.country ?: ""
        tvRating.text = response.score ?: ""
        tvDuration.text = response.duration ?: ""
        tvCorner.text = response.corner ?: ""
        genreNames = response.tags.orEmpty()
        tvGenres.text = genreNames.joinToString(", ")
        tvAudioLanguages.text = response.audioLanguages.orEmpty().joinToString(", ")
        tvDescription.text = response.plot ?: ""
        com.bumptech.glide.Glide.with(this).load(response.posterUrl).into(imgPoster)
        com.bumptech.glide.Glide.with(this).load(response.posterUrl).into(imgBackdrop)
        castMembers = response.actors.orEmpty()
        tvCastLabel.isVisible = castMembers.isNotEmpty()
        rvCast.adapter = app.vod.CastAdapter(response.actors.orEmpty())
        allEpisodes = response.episodes
        filterEpisodes()
        rvRecommendations.adapter = MoviesAdapter({ MovieDetailsCallback(this, 0).invoke(it) }).apply {
            submitList(response.recommendations.orEmpty())
        }
        // Play (mode 1) and My List (mode 0); their labels follow the saved progress and My List.
        btnPlay.setOnClickListener(app.vod.ui.MovieDetailsClickListener(this, response, 1))
        btnMyList.setOnClickListener(app.vod.ui.MovieDetailsClickListener(this, response, 0))
        lifecycleScope.launch {
            app.vod.MovieDetailsLoader(this@MovieDetailsFragment, response, 1).load()
            app.vod.MovieDetailsLoader(this@MovieDetailsFragment, response, 2).load()
        }
    }

    private fun loadEpisodesIfSeries() {
        // Returns quietly when nothing is loaded yet. Only TvSeries, Anime and AsianDrama reload;
        // other types, such as movies, skip the episode refresh.
        val targetUrl = loadResponse?.url ?: return
        val type = loadResponse?.type
        if (type == TvType.TvSeries || type == TvType.Anime || type == TvType.AsianDrama) {
            lifecycleScope.launch(Dispatchers.IO) {
                val response = provider.load(targetUrl)
                withContext(Dispatchers.Main) {
                    // A failed reload keeps the previous response, but episodesLoaded is still set
                    // and the list is still refiltered.
                    if (response != null) { loadResponse = response; allEpisodes = response.episodes }
                    episodesLoaded = true
                    fillSeasonsRail()
                    filterEpisodes()
                }
                // The title's watch history (MoviesPageLoader 3), which refilters the episodes.
                com.telsara.app.ui.MoviesPageLoader(this@MovieDetailsFragment, targetUrl, 3).invoke(this)
            }
        }
    }

    /**
     * The tab is matched by its localized label text; any other label leaves both containers as
     * they were.
     */
    internal fun updateTabVisibility(tab: String) {
        val episodesTabLabel = getString(R.string.details_title_episodes)
        val recommendationsTabLabel = getString(R.string.details_title_more_like_this)
        
        if (tab == episodesTabLabel) {
            layoutEpisodesContainer.visibility = View.VISIBLE
            layoutRecommendationsContainer.visibility = View.GONE
        } else if (tab == recommendationsTabLabel) {
            layoutEpisodesContainer.visibility = View.GONE
            layoutRecommendationsContainer.visibility = View.VISIBLE
        }
    }

    /**
     * The episode opens only from the interstitial's callback, so nothing opens before
     * showInterstitial calls back; without a loaded response the tap is ignored.
     */
    internal fun onEpisodeSelected(episode: Episode) {
        val response = loadResponse ?: return
        val episodeLabel = "S${episode.season}E${episode.episode}"
        AnalyticsHelper.showInterstitial(requireActivity()) {
            Log.d("MovieDetails", "Opening ${response.title} $episodeLabel")
            openEpisode(episode)
        }
    }

    internal fun openEpisode(episode: Episode) {
        val title = loadResponse?.title + " - S${episode.season} E${episode.episode}"
        val context = context ?: return
        // Titles tagged exactly "Shorts" open the shorts player; all others open
        // VodPlayerActivity.
        val isShorts = loadResponse?.tags?.contains("Shorts") == true
        val intent = if (isShorts) {
            Intent(context, com.telsara.app.ui.ShortsPlayerActivity::class.java)
        } else {
            Intent(context, VodPlayerActivity::class.java)
        }
        
        intent.apply {
            putExtra("vod_mode", true)
            putExtra("vod_title", title)
            putExtra("vod_url", "")
            putExtra("is_tv_show", true)
            putExtra("init_season", episode.season ?: 1)
            
            // For Shorts, pass queue index (0-based). For standard VOD, pass episode number (1-based).
            val initEpisode = if (isShorts) {
                val idx = allEpisodes.indexOf(episode)
                if (idx >= 0) idx else 0
            } else {
                episode.episode ?: 1
            }
            putExtra("init_episode", initEpisode)
            
            // Pass essential data
            putExtra("movie_url", movieUrl) 
            putExtra("poster_url", loadResponse?.posterUrl)
            putExtra("provider_name", provider.name)
            loadResponse?.type?.let { putExtra("tv_type", it.name) }
        }
        
        // Set static data
        PlaybackState.currentEpisodeData = episode.data ?: ""
        // The player (VodStartupAction) loads the data it finds under movieUrl, as for a movie.
        PlaybackState.movieUrl = PlaybackState.currentEpisodeData
        PlaybackState.episodes = allEpisodes
        
        playerLauncher.launch(intent)
    }

    /**
     * One button per season in the seasons rail; SeasonClickListener switches to its season, and
     * the current season's button is styled selected.
     */
    private fun fillSeasonsRail() {
        seasonNumbers = allEpisodes.mapNotNull { it.season }.distinct().sorted()
        layoutSeasonsRail.removeAllViews()
        for (season in seasonNumbers) {
            val button = com.google.android.material.button.MaterialButton(requireContext())
            button.text = getString(R.string.download_season_n, season)
            button.setOnClickListener(app.vod.SeasonClickListener(this, season))
            styleButton(button, season == currentSeason)
            layoutSeasonsRail.addView(button)
        }
    }

    /**
     * Filters by season, then by search text, then sorts. For example, season 2, query "1" and
     * descending order turn episodes 1, 5, 10 and 11 into 11, 10, 1.
     */
    fun filterEpisodes() {
        // Simple Season Filter
        val seasonEpisodes = allEpisodes.filter { it.season == currentSeason }
        
        // Search Filter
        val searchFiltered = if (episodeSearchQuery.isNotEmpty()) {
             seasonEpisodes.filter { e -> "Episode ${e.episode}".contains(episodeSearchQuery, ignoreCase = true) }
        } else seasonEpisodes

        // Sort
        val sorted = if (sortAscending) {
            searchFiltered.sortedBy { it.episode ?: 0 }
        } else {
            // Negating the key gives a descending order; null episode numbers count as 0, so they
            // sort first in ascending order and last in descending order.
            searchFiltered.sortedBy { -(it.episode ?: 0) }
        }
        
        filteredEpisodes = sorted
        updateEpisodeList(sorted)
    }

    @Suppress("UNCHECKED_CAST")
    private fun updateEpisodeList(episodes: List<Episode>) {
        // An existing adapter is reused. Its list, set and maps are compared by equality, and if
        // all four match the refresh is skipped entirely.
        val adapter = rvEpisodes.adapter as? EpisodeAdapter
        if (adapter != null) {
            // Skip the refresh when nothing changed
            if (adapter.episodes == episodes && adapter.downloadedIds == downloadedIds &&
                adapter.downloadItems == downloadItemsMap && adapter.watchHistory == watchHistoryMap
            ) {
                return
            }
            adapter.episodes = episodes
            adapter.downloadedIds = downloadedIds
            // The unchecked casts are needed because the fields are declared as Any; the adapter
            // expects typed maps.
            adapter.downloadItems = downloadItemsMap as Map<String, DownloadedItem>
            adapter.watchHistory = watchHistoryMap as Map<Pair<Int, Int>, WatchHistory>
            // Every field may have changed, so the whole list is rebound rather than diffed.
            adapter.notifyDataSetChanged()
            return
        }
        val newAdapter = EpisodeAdapter(
            this,
            episodes,
            downloadedIds,
            downloadItemsMap as Map<String, DownloadedItem>,
            watchHistoryMap as Map<Pair<Int, Int>, WatchHistory>,
            MovieDetailsCallback(this, 2),
            MovieDetailsCallback(this, 3)
        )
        // This runs only on first use: fixed size, with up to 20 off-screen item views cached for
        // quick scrolling back.
        rvEpisodes.setHasFixedSize(true)
        rvEpisodes.setItemViewCacheSize(20)
        rvEpisodes.layoutManager = LinearLayoutManager(context)
        rvEpisodes.adapter = newAdapter
    }

    /**
     * Priority runs TV focus first, then selected, then the plain outline. Stroke widths are dp
     * values scaled by density; for example, 2 dp at density 3.0 gives 6 px.
     */
    internal fun styleButton(button: com.google.android.material.button.MaterialButton, selected: Boolean) {
        val density = resources.displayMetrics.density
        if (isTv && button.hasFocus()) {
            // High contrast focus for TV
            button.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_purple))
            button.strokeWidth = (2 * density).toInt()
            button.setStrokeColorResource(R.color.brand_purple)
        } else if (selected) {
            // Active state
            button.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.brand_purple)
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.on_secondary))
            button.strokeWidth = 0
        } else {
            // Transparent / Normal state
            button.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            button.setTextColor(if (isTv) Color.WHITE else ContextCompat.getColor(requireContext(), R.color.on_surface))
            button.strokeWidth = (1 * density).toInt()
            button.setStrokeColorResource(R.color.button_stroke_color)
        }
    }

    internal fun updateMyListButton(isFavorite: Boolean) {
        this.isFavorite = isFavorite
        if (isFavorite) {
            btnMyList.setIconResource(R.drawable.ic_favorite_white_24dp)
        } else {
            btnMyList.setIconResource(R.drawable.ic_favorite_border_white_24dp)
        }
        
        // Only restyle when the button is not focused
        if (!btnMyList.hasFocus()) {
            if (isTv) {
                // TV Mode Colors
                val bgResId = if (isFavorite) R.color.button_mylist_active_bg else android.R.color.transparent
                
                btnMyList.backgroundTintList = ContextCompat.getColorStateList(requireContext(), bgResId)
                
                val iconTintColor = if (isFavorite) {
                    ContextCompat.getColor(requireContext(), R.color.on_secondary)
                } else {
                    Color.WHITE
                }
                
                // Force Icon Tint
                btnMyList.iconTint = ColorStateList.valueOf(iconTintColor)
            } else {
                // Mobile Mode Colors
                val bgColor = if (isFavorite) {
                    ContextCompat.getColor(requireContext(), R.color.brand_purple) // Active: Purple Background
                } else {
                    Color.WHITE // Inactive: White Background
                }
                
                val iconTint = if (isFavorite) {
                    Color.WHITE // Active: White Icon
                } else {
                    ContextCompat.getColor(requireContext(), R.color.brand_purple) // Inactive: Purple Icon
                }
                
                // Force Colors
                btnMyList.backgroundTintList = ColorStateList.valueOf(bgColor)
                btnMyList.iconTint = ColorStateList.valueOf(iconTint)
            }
        }
    }

    internal fun showSnackbar(message: String) {
         // Does nothing once the fragment's view is gone.
         val v = view ?: return
         Snackbar.make(v, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The movie's links are collected (VodPlayerCoroutine's fetchMovieLinks): the loading dialog
     * goes, and the download options open with them; with no link found, a message says so.
     */
    internal fun handleDownloadForSources(data: LoadResponse, sources: ArrayList<ExtractorLink>, subtitles: ArrayList<SubtitleFile>) {
        dismissLoadingDialog()
        if (!isAdded) return
        if (sources.isEmpty()) {
            showSnackbar("No download links found")
            return
        }
        DownloadOptionsBottomSheet.newInstance(data.url, data.title, data.posterUrl, data.plot, data.type, sources, subtitles)
            .show(parentFragmentManager, "download_options")
    }

    internal fun showLoading(message: String) {
        val context = context ?: return
        // Any earlier dialog is dismissed first, so only one loading dialog exists at a time.
        dismissLoadingDialog()
        try {
            // The view is inflated with a null parent because the dialog supplies its own
            // container; the dialog cannot be cancelled by the user.
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_loading_overlay, null)
            val tvMessage = dialogView.findViewById<TextView?>(R.id.tv_loading_message)
            tvMessage?.text = message
            val dialog = AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setView(dialogView)
                .setCancelable(false)
                .create()
            loadingDialog = dialog
            dialog.show()
        } catch (e: Exception) {
            Log.e("MovieDetails", "Failed to show loading dialog", e)
        }
    }

    internal fun dismissLoadingDialog() {
        // Dismiss errors are swallowed, and the reference is always cleared, so a later
        // showLoading starts fresh.
        try { loadingDialog?.dismiss() } catch (e: Exception) {}
        loadingDialog = null
    }
}
