/*
 * Shows today's matches grouped under league headers, with a row of leagues above them that
 * filters the list, and opens a dialog listing a match's channels. onCreateView sets up the grid
 * and the focus links, then calls loadEvents, which may first start a blank channel search and
 * then runs fetchEvents on the IO dispatcher. fetchEvents turns the API answer into
 * header-and-match items and hands them to LeagueListUpdater on the main thread, or shows the
 * retry layout when the request fails. updateDisplay applies selectedLeague to allEvents and
 * replaces the adapter. loadJob holds the running fetch so that onDestroyView can cancel it before
 * the views go away.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.telsara.app.R
import com.telsara.app.model.Event
import com.telsara.app.ui.widget.SkeletonLayout
import app.playlist.PlaylistManager
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.live.CacheHolders
import com.telsara.app.api.ApiService
import com.telsara.app.model.live.NetflyChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.helper.HttpConnection
import org.jsoup.nodes.Document
import java.io.IOException

class EventsFragment : Fragment() {

    lateinit var recyclerView: RecyclerView
    lateinit var leaguesRecyclerView: RecyclerView
    lateinit var skeletonLayout: SkeletonLayout
    lateinit var retryLayout: View
    private lateinit var retryButton: Button

    /**
     * loader serves the channel search started in loadEvents; liveRepository is a second, separate
     * LiveRepository instance.
     */
    val loader = app.live.LiveRepository()
    val liveRepository = app.live.LiveRepository()
    /**
     * allEvents holds every entry the league filter works from, and displayedEvents is what the
     * adapter currently shows; a null selectedLeague means no filter.
     */
    var allEvents: List<Event> = emptyList()
    private var displayedEvents: List<Event> = emptyList()
    var selectedLeague: String? = null
    /**
     * loadEvents sets this to true itself only in the branch where it skips the search.
     */
    var channelsRequested = false // Track if we already requested

    /**
     * This is the job of the running fetchEvents coroutine. It is replaced on every loadEvents
     * call and cancelled in onDestroyView.
     */
    var loadJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate layout
        val view = inflater.inflate(R.layout.fragment_events, container, false)

        recyclerView = view.findViewById(R.id.recycler_view_events)
        skeletonLayout = view.findViewById(R.id.skeleton_layout)
        retryLayout = view.findViewById(R.id.layout_retry)
        retryButton = retryLayout.findViewById(R.id.btn_error_retry)
        val errorMessage = retryLayout.findViewById<TextView>(R.id.tv_error_message)
        leaguesRecyclerView = view.findViewById(R.id.recycler_view_leagues)

        retryButton.setOnClickListener { loadEvents() }

        // Setup RecyclerView: 2 columns on TV, 1 otherwise
        val isTvMode = try {
            val uiModeManager =
                requireContext().getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) {
            false
        }
        val spanCount = if (isTvMode) 2 else 1 // TV: 2 columns, Mobile: 1 column
        val layoutManager = GridLayoutManager(context, spanCount)
        // Span sizes per position come from EventsSpanSizeLookup, which receives this fragment and
        // the manager; with spanCount 1 every row is full width anyway.
        layoutManager.spanSizeLookup = EventsSpanSizeLookup(this, layoutManager)
        recyclerView.layoutManager = layoutManager

        // Bidirectional D-pad navigation between leagues and matches
        leaguesRecyclerView.nextFocusDownId = R.id.recycler_view_events
        recyclerView.nextFocusUpId = R.id.recycler_view_leagues

        // Items get focus before the RecyclerViews themselves
        leaguesRecyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        leaguesRecyclerView.isFocusable = false // Let adapter items be focusable
        recyclerView.isFocusable = false // Let adapter items be focusable

        // Every view recreation fetches again. All the lateinit views above are assigned first
        // because loadEvents touches skeletonLayout and retryLayout at once.
        loadEvents()

        return view
    }

    // Applies the league filter and rebuilds the events adapter
    fun updateDisplay() {
        // With no events yet there is nothing to filter, so the current adapter is left as it is.
        if (allEvents.isEmpty()) return
        val league = selectedLeague
        // Filtering keeps a league's header and its matches. For example, with league "A", the
        // list [Header A, m1, Header B, m2] becomes [Header A, m1].
        displayedEvents = if (league != null) {
            allEvents.filter { event ->
                (event is Event.LeagueHeader && event.league == league) ||
                    (event is Event.EventItem && event.league == league)
            }
        } else {
            allEvents
        }
        // A new adapter is built on every call instead of updating the old one; the three handlers
        // differ only by their case numbers 0, 1 and 2.
        recyclerView.adapter = EventAdapter(
            displayedEvents,
            EventClickHandler(this, 0),
            EventClickHandler(this, 1),
            EventClickHandler(this, 2)
        )
        Log.d(
            "EventsFragment",
            "Display updated: ${displayedEvents.size} events shown (from ${allEvents.size} total), filter=false, league=$selectedLeague"
        )
    }

    fun loadEvents() {
        // Show skeleton, hide error
        skeletonLayout.showGridSkeleton()
        retryLayout.visibility = View.GONE

        // Load channels if not already loaded
        if (!channelsRequested && PlaylistManager.movies.isEmpty()) {
            Log.d("EventsFragment", "Loading channels from repository...")
            // A blank search returns every channel; UiCallback mode 1 keeps their names and ids for
            // linking match channels to the playlist.
            @Suppress("UNCHECKED_CAST")
            loader.searchChannels(
                "",
                UiCallback(1, this) as (List<NetflyChannel>?, String?) -> Unit
            )
        } else {
            channelsRequested = true
        }

        val context = requireContext()
        val currentLang = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(
                "Locale.Helper.Selected.Language",
                Locale.getDefault().language
            )
        val matchDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        // fetchEvents runs on the IO dispatcher because it makes a blocking network call, and it
        // switches back to Main itself for the view work.
        loadJob = lifecycleScope.launch(Dispatchers.IO) {
            fetchEvents(this@EventsFragment)
        }
    }

    /**
     * The match fields come straight from the item. The channel list either comes from
     * item.channels or is loaded in the background into the dialog, which is already shown.
     */
    fun showMatchDialog(item: Event.EventItem) {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_match_channels)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // The elvis fallback covers a stored null, so currentLang is always a non-null language
        // code when it reaches loadEventChannels.
        val currentLang = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString(
                "Locale.Helper.Selected.Language",
                Locale.getDefault().language
            ) ?: Locale.getDefault().language

        val tvLeague = dialog.findViewById<TextView>(R.id.cm_tv_league)
        val imgTeam1 = dialog.findViewById<ImageView>(R.id.cm_img_team1)
        val imgTeam2 = dialog.findViewById<ImageView>(R.id.cm_img_team2)
        val tvTeam1 = dialog.findViewById<TextView>(R.id.cm_tv_team1)
        val tvTeam2 = dialog.findViewById<TextView>(R.id.cm_tv_team2)
        val tvScore = dialog.findViewById<TextView>(R.id.cm_tv_score)
        val tvTime = dialog.findViewById<TextView>(R.id.cm_tv_time)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.cm_progress)
        val tvEmpty = dialog.findViewById<TextView>(R.id.cm_tv_empty)
        val rvChannels = dialog.findViewById<RecyclerView>(R.id.cm_rv_channels)
        val btnClose = dialog.findViewById<View>(R.id.cm_btn_close)

        tvLeague.text = item.league
        tvTeam1.text = item.team1?.name ?: "-"
        tvTeam2.text = item.team2?.name ?: "-"
        // A live score takes precedence over the status, and the live minute over the kick-off
        // time. For example, with liveScore null and status "FT", the score view shows FT.
        tvScore.text = item.liveScore ?: item.status ?: ""
        tvTime.text = item.liveMinute ?: item.matchTime ?: ""

        // Load team logos
        val logo1 = item.team1?.logo
        loadLogo(logo1, imgTeam1)

        val logo2 = item.team2?.logo
        loadLogo(logo2, imgTeam2)

        rvChannels.layoutManager = LinearLayoutManager(requireContext())
        btnClose.setOnClickListener { dialog.dismiss() }

        // Focus management for TV
        btnClose.isFocusable = true

        val channels = item.channels

        // A null channel list and an empty one both take the loading path.
        if (!channels.isNullOrEmpty()) {
            // Channels already known, show them right away
            progressBar.visibility = View.GONE
            tvEmpty.visibility = View.GONE

            // ChannelMatchClickHandler case 0 receives the dialog, so a channel click can act on
            // it.
            val adapter =
                MatchListAdapter(
                    channels,
                    ChannelMatchClickHandler(this, dialog, 0)
                )
            rvChannels.adapter = adapter
        } else {
            // Show progress
            progressBar.visibility = View.VISIBLE
            tvEmpty.visibility = View.GONE

            // loadEventChannels receives the dialog's views so it can fill them when the load
            // finishes.
            lifecycleScope.launch(Dispatchers.IO) {
                loadEventChannels(
                    item,
                    this@EventsFragment,
                    dialog,
                    progressBar,
                    tvEmpty,
                    rvChannels,
                    currentLang
                )
            }
        }

        // The dialog is shown at once, so in the loading case the progress bar stays visible until
        // loadEventChannels fills the views.
        dialog.show()
    }

    // Loads a logo with a browser User-Agent; blank or missing URLs fall back to the drawable
    private fun loadLogo(url: String?, imageView: ImageView) {
        // Backticks are stripped and whitespace is trimmed before the emptiness check. For
        // example, "`  logo.png  `" becomes "logo.png", and a result of "" leaves glideUrl null.
        val glideUrl = url?.replace("`", "")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            GlideUrl(
                it,
                LazyHeaders.Builder()
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .build()
            )
        }
        // Glide ties the request to this fragment's lifecycle, and override(120, 120) with
        // centerInside scales the image to fit within 120 by 120 pixels while keeping its aspect
        // ratio.
        Glide.with(this)
            .load(glideUrl)
            .override(120, 120)
            .centerInside()
            .placeholder(R.drawable.ic_dashboard_black_24dp)
            .into(imageView)
    }

    override fun onDestroyView() {
        // The cancel comes before super so that fetchEvents stops; its CancellationException is
        // rethrown instead of leading to the retry layout.
        loadJob?.cancel()
        super.onDestroyView()
    }

    companion object {
        /**
         * Today's events from the app's API (api/events), grouped for the list: each league's
         * header (with the first logo its matches give) and then its matches, leagues in the order
         * they first appear. LeagueListUpdater then shows them on the main thread. A failed or
         * empty answer shows the retry layout instead.
         */
        suspend fun fetchEvents(fragment: EventsFragment) {
            try {
                // execute() is a blocking Retrofit call, which is why fetchEvents must run off the
                // main thread. The cast requires secondaryCache to hold the ApiService.
                val response = (CacheHolders.secondaryCache.value as ApiService).getEvents().execute()
                val events = response.body()?.data
                // A non-successful status and a missing data field both become an IOException and
                // end in the retry layout.
                if (!response.isSuccessful || events == null) throw IOException("HTTP ${response.code()}")
                val items = ArrayList<Any>()
                // groupBy keeps leagues in the order they first appear, and a null league becomes
                // the empty string. For example, [A:m1, B:m2, A:m3] yields [Header A, m1, m3,
                // Header B, m2].
                for ((league, matches) in events.groupBy { it.league ?: "" }) {
                    // The header logo is the first non-null leagueLogo among that league's
                    // matches, or null when none of them has one.
                    items.add(Event.LeagueHeader(league, matches.firstNotNullOfOrNull { it.leagueLogo }))
                    items.addAll(matches)
                }
                withContext(Dispatchers.Main) { LeagueListUpdater(fragment, items).run() }
            } catch (e: CancellationException) {
                // Cancellation must propagate; if the handler below caught it, the retry layout
                // would be shown for a view that is being torn down.
                throw e
            } catch (e: Exception) {
                Log.e("EventsFragment", "Failed to load events", e)
                withContext(Dispatchers.Main) {
                    // The view may have been destroyed while the request ran, so the views are
                    // touched only while the fragment is still added.
                    if (fragment.isAdded) {
                        fragment.skeletonLayout.hide()
                        fragment.retryLayout.visibility = View.VISIBLE
                    }
                }
            }
        }

        /** The today_matches page of the live-score site in the given language and date (yyyy-MM-dd). */
        fun fetchMatchesDocument(language: String, date: String): Document =
            Jsoup.connect("https://www.ysscores.com/$language/today_matches?date=$date")
                .userAgent(HttpConnection.DEFAULT_UA)
                .timeout(20000)
                .get()
    }
}
