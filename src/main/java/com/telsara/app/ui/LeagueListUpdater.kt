/*
 * Fills the events screen once events are loaded. It hides the skeleton, stores the events, builds
 * the league filter list with an "All" entry appended last, refreshes the display, and then
 * restarts the live refresh on the IO dispatcher.
 */
package com.telsara.app.ui

import androidx.lifecycle.lifecycleScope
import com.telsara.app.model.Event
import app.data.download.DownloadActionFunction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util2.Helpers
import java.util.Locale

class LeagueListUpdater(
    private val fragment: EventsFragment,
    private val items: ArrayList<Any>
) {
    suspend fun run() {
        if (!fragment.isAdded) return
        fragment.skeletonLayout.hide()
        @Suppress("UNCHECKED_CAST")
        fragment.allEvents = items as List<Event>
        val leaguesList = items.filterIsInstance<Event.LeagueHeader>()
        val prefs = Helpers.getDefaultPreferences(fragment.requireContext())
        // The label follows the stored language and defaults to the device language. For example,
        // "fr" gives "Tous", and an unlisted code such as "de" gives "All".
        val storedLang = prefs.getString("Locale.Helper.Selected.Language", Locale.getDefault().language) ?: Locale.getDefault().language
        val allLabel = when (storedLang) {
            "es" -> "Todos"
            "ar" -> "الكل"
            "fr" -> "Tous"
            else -> "All"
        }
        val allHeader = Event.LeagueHeader(allLabel, null)
        val listWithAll = leaguesList.plus(listOf(allHeader))
        // The same allHeader instance is passed to both the list and the select handler.
        fragment.leaguesRecyclerView.adapter = LeagueAdapter(ArrayList(listWithAll), DownloadActionFunction(5, fragment, allHeader))
        fragment.updateDisplay()
        // Cancels any earlier refresh job before the new one is launched and stored in loadJob.
        fragment.loadJob?.cancel()
        fragment.loadJob = fragment.lifecycleScope.launch(Dispatchers.IO) {
            fragment.refreshLiveEvents()
        }
    }
}
