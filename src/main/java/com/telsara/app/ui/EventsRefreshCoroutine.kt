package com.telsara.app.ui

import com.telsara.app.model.Event
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import app.util2.Helpers
import java.util.LinkedHashMap

// Every 7 minutes, while any listed event is live, re-fetches today's matches
// and applies their progress minutes and scores to the event list (LiveScoreSuspendLambda).
suspend fun EventsFragment.refreshLiveEvents() {
    // The delay comes first, so the first refresh happens 7 minutes after start, not immediately.
    while (coroutineContext.isActive) {
        delay(7 * 60_000L)
        val todayEvents = allEvents.filterIsInstance<Event.EventItem>()
        // No request is made unless at least one event is live. The loop just waits again.
        if (todayEvents.isEmpty() || todayEvents.none { it.isLive }) continue
        try {
            // requireContext throws once the fragment is detached. The catch below turns that into
            // a skipped pass.
            val ctx = requireContext()
            val lang = Locale.getDefault().language
            val selectedLanguage = Helpers.getDefaultPreferences(ctx)
                .getString("Locale.Helper.Selected.Language", lang) ?: lang
            // Locale.US keeps the date digits ASCII under any device locale.
            val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val doc = withContext(Dispatchers.IO) {
                EventsFragment.fetchMatchesDocument(selectedLanguage, todayStr)
            }
            val activeMatches = doc.select("a.ajax-match-item.active-match")
            // "ended" or a blank value is no minute, and a score counts only while the minute
            // reads "1", as the page marks them.
            val liveMap = LinkedHashMap<Long, Pair<String?, String?>>()
            for (item in activeMatches) {
                val dataId = item.attr("match_id").toLongOrNull() ?: -1L
                val minutes = item.selectFirst(".match-inner-progress-wrap")?.attr("data-minutes")
                val first = item.selectFirst(".first-team-result")?.text()
                val second = item.selectFirst(".second-team-result")?.text()
                // Both results must exist. For example, "2" and "1" give "2 - 1".
                val score = if (first != null && second != null) "$first - $second" else null
                val newMinute = minutes?.takeIf { it.isNotBlank() && it != "ended" }
                val newScore = score?.takeIf { minutes == "1" }
                liveMap[dataId] = newMinute to newScore
            }
            // The events are updated and the list redrawn on the main thread, by the event id.
            withContext(Dispatchers.Main) {
                LiveScoreSuspendLambda(this@refreshLiveEvents, liveMap, null).invokeSuspend(Result.success(Unit))
            }
        } catch (_: Exception) {
            // Network or parse issue — try again on the next pass.
        }
    }
}
