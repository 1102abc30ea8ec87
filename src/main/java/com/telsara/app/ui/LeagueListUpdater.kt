package com.telsara.app.ui

import androidx.lifecycle.lifecycleScope
import com.telsara.app.model.Event
import download.LeagueSelectHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util2.Helpers
import java.util.Locale

class LeagueListUpdater(
    private val fragment: EventsFragment,
    private val items: ArrayList<Any>
) {
    suspend fun run() {
        // Stops when detached, since requireContext below would throw.
        if (!fragment.isAdded) return
        fragment.skeletonLayout.hide()
        fragment.events = items
        val leaguesList = items.filterIsInstance<Event.LeagueHeader>()
        val prefs = Helpers.getDefaultPreferences(fragment.requireContext())
        // Falls back to the device language when no language is stored.
        val storedLang = prefs.getString("Locale.Helper.Selected.Language", Locale.getDefault().language) ?: Locale.getDefault().language
        val allLabel = when (storedLang) {
            "es" -> "Todos"
            "ar" -> "الكل"
            "fr" -> "Tous"
            else -> "All"
        }
        val allHeader = Event.LeagueHeader(allLabel, null)
        val listWithAll = leaguesList.plus(androidx.leanback.widget.d1_2.n(allHeader))
        // The same allHeader instance is passed to both the list and LeagueSelectHandler.
        fragment.leaguesRecyclerView.adapter = LeagueAdapter(listWithAll, LeagueSelectHandler(5, fragment, allHeader))
        EventsFragment.refreshLeagues(fragment)
        // The old job is cancelled before its reference is replaced, so it is not left running
        // untracked.
        fragment.eventsJob?.cancel()
        fragment.eventsJob = fragment.lifecycleScope.launch(Dispatchers.IO) {
            EventsRefreshCoroutine(fragment)
        }
    }
}
