/*
 * Lets the user pick one episode from a list that can be narrowed by season tabs and a search on
 * episode number, shown in a dialog whose size and position depend on form factor and orientation.
 * The episodes, selection and callbacks held in fields are handed to EpisodePickAdapter when the
 * view is created. Season tabs and search text each update currentSeason or searchQuery and rerun
 * filterEpisodes, which submits the filtered list. Picking an episode calls selectionListener and then
 * dismisses the sheet.
 */
package com.telsara.app.ui.downloads

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.telsara.app.R
import com.telsara.app.providers.Episode
import com.telsara.app.util.FormFactor
import app.data.download.DatabaseAction
import app.data.download.DownloadedItem
import app.downloads.ui.EpisodePickAdapter

class EpisodePickerBottomSheet : BottomSheetDialogFragment() {

    /**
     * These fields must hold their values before onViewCreated, because the adapter receives them
     * at that moment.
     */
    var episodes: List<Episode> = emptyList()
    /** Downloads keyed by the content id that pickListener gives for an episode. */
    var episodeMap: Map<String, DownloadedItem> = emptyMap()
    var selectedIds: Set<String?> = emptySet()
    /** Called with the picked episode before the sheet closes (DatabaseAction kind 7). */
    var selectionListener: ((Episode) -> Unit)? = null
    /** Episode → content id, for looking up its download. */
    var pickListener: ((Episode) -> String?)? = null

    private lateinit var adapter: EpisodePickAdapter
    internal var currentSeason: Int = 0
    internal var seasonList: List<Int> = emptyList()
    var searchQuery: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottom_sheet_episode_picker, container, false)
    }

    /**
     * Sizing runs in onStart because the dialog window and its bottom-sheet container exist by
     * then; if either is missing, the default layout stays.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog ?: return
        val window = dialog.window ?: return

        val bottomSheet = window.findViewById<android.view.View>(R.id.design_bottom_sheet) ?: return
        val dm = resources.displayMetrics
        val density = dm.density
        val formFactor = FormFactor.of(requireContext())
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        val params = bottomSheet.layoutParams
        val handle = view?.findViewById<View>(R.id.sheet_handle)

        when {
            formFactor == FormFactor.TV -> {
                // TV: centred card, 55% of the screen width clamped to 560–820dp.
                params.width = (dm.widthPixels * 0.55f).toInt().coerceIn((560 * density).toInt(), (820 * density).toInt()).toInt()
                params.height = (dm.heightPixels * 0.82f).toInt()
                bottomSheet.layoutParams = params
                window.setGravity(Gravity.CENTER)
                handle?.visibility = View.GONE
                expandSheet(bottomSheet)
            }

            isLandscape -> {
                // Landscape: side drawer at the end edge, narrower on phones than on tablets.
                val widthMin = if (formFactor.isTablet()) 440 else 360
                val widthMax = if (formFactor.isTablet()) 560 else 460
                // Half the screen width within those dp bounds, full height, anchored to the end
                // edge with a drawer-style animation.
                params.width = (dm.widthPixels * 0.5f).toInt().coerceIn((widthMin * density).toInt(), (widthMax * density).toInt()).toInt()
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                bottomSheet.layoutParams = params
                window.setGravity(Gravity.END)
                window.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
                handle?.visibility = View.GONE
                expandSheet(bottomSheet)
            }

            formFactor.isTablet() -> {
                // Portrait tablet: bottom sheet with its width capped at 620dp.
                params.width = (dm.widthPixels * 0.72f).toInt().coerceAtMost((620 * density).toInt())
                params.height = (dm.heightPixels * 0.80f).toInt()
                bottomSheet.layoutParams = params
                expandSheet(bottomSheet)
            }

            else -> {
                // Phone portrait fills the width and takes 85% of the height.
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = (dm.heightPixels * 0.85f).toInt()
                bottomSheet.layoutParams = params
                expandSheet(bottomSheet)
            }
        }
    }

    private fun expandSheet(bottomSheet: android.view.View) {
        val behavior = BottomSheetBehavior.from(bottomSheet)
        // Opens fully expanded so that no partly collapsed state is shown first.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isDraggable = false
        behavior.skipCollapsed = true
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_ep_pick)
        val seasonTabs = view.findViewById<TabLayout>(R.id.tabs_seasons)
        val emptyText = view.findViewById<TextView>(R.id.tv_ep_empty)
        val searchInput = view.findViewById<TextInputEditText>(R.id.et_ep_search)
        val closeBtn = view.findViewById<ImageView>(R.id.btn_ep_close)

        closeBtn.setOnClickListener { dismiss() }

        adapter = EpisodePickAdapter(
            selectedIds.filterNotNull().toSet(),
            episodeMap,
            pickListener,
            DatabaseAction(7, this)
        )

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        // Fixed size holds because filtering changes only the content, not the list's own
        // dimensions.
        recyclerView.setHasFixedSize(true)

        // Episodes with no season are left out of the tabs; if none have a season, currentSeason
        // falls back to 0.
        val seasonsPresent = episodes.mapNotNull { it.season }.distinct().sorted()
        val defaultSeason = seasonsPresent.firstOrNull()
        seasonList = seasonsPresent
        currentSeason = defaultSeason ?: 0

        // Tabs are added in the same order as seasonList, so a tab's position indexes straight
        // into it. currentSeason is already seasonList[0], the first tab.
        if (seasonList.size > 1) {
            seasonTabs.visibility = View.VISIBLE
            seasonList.forEach { season ->
                seasonTabs.addTab(
                    seasonTabs.newTab().setText(
                        getString(R.string.download_season_n, season)
                    )
                )
            }
            seasonTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    currentSeason = seasonList[tab.position]
                    filterEpisodes(emptyText)
                }
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        } else {
            seasonTabs.visibility = View.GONE
        }

        searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchQuery = s?.toString().orEmpty()
                filterEpisodes(emptyText)
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        // The first fill runs once the defaults are set, so the list is populated before any tab
        // or text event.
        filterEpisodes(emptyText)
    }

    internal fun filterEpisodes(emptyText: TextView) {
        val filtered = episodes.filter { episode ->
            val inSeason = if (seasonList.size > 1) {
                episode.season == currentSeason
            } else {
                true
            }
            val matchesSearch = if (searchQuery.isEmpty()) {
                true
            } else {
                // This is a substring match on the episode number: the query "1" matches 1, 10 and
                // 21. An episode with no number never matches a non-empty query.
                episode.episode?.toString()?.contains(searchQuery) == true
            }
            inSeason && matchesSearch
        }
        adapter.submitList(filtered)
        // The empty message shows whenever the season and search filters leave nothing.
        emptyText.visibility = if (filtered.isNotEmpty()) View.GONE else View.VISIBLE
    }

}
