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

// Every 7 minutes, while any listed event is live, re-fetches today's matches
// and applies their progress minutes and scores to the event list.
suspend fun EventsFragment.refreshLiveEvents() {
    // The delay comes first, so the first refresh happens 7 minutes after start, not immediately.
    while (coroutineContext.isActive) {
        delay(7 * 60_000L)
        val todayEvents = events.filterIsInstance<Event.EventItem>()
        // No request is made unless at least one event is live. The loop just waits again.
        if (todayEvents.isEmpty() || todayEvents.none { it.isLive() }) continue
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
            val liveMap = activeMatches.associate { item ->
                val dataId = item.attr("match_id").toLongOrNull() ?: -1L
                val minutes = item.selectFirst(".match-inner-progress-wrap")?.attr("data-minutes")
                val first = item.selectFirst(".first-team-result")?.text()
                val second = item.selectFirst(".second-team-result")?.text()
                // Both results must exist. For example, "2" and "1" give "2 - 1".
                val score = if (first != null && second != null) "$first - $second" else null
                dataId to (minutes to score)
            }
            // events is edited and rebuilt on the main thread.
            withContext(Dispatchers.Main) {
                var changed = false
                for (i in events.indices) {
                    val ev = events[i] as? Event.EventItem ?: continue
                    val pick = liveMap[ev.dataId] ?: continue
                    // "ended" clears the minute and sets endedFlag. A blank value also clears the
                    // minute.
                    val newMinute = pick.first?.takeIf { it.isNotBlank() && it != "ended" }
                    val endedRaw = pick.first == "ended"
                    val newScore = pick.second?.takeIf { pick.first == "1" }
                    // Only a real change is written, so unchanged passes skip the rebuild.
                    if (ev.minute != newMinute ||
                        ev.endedFlag != endedRaw ||
                        ev.score != newScore
                    ) {
                        events[i] = ev.copy(
                            minute = newMinute,
                            endedFlag = endedRaw,
                            score = newScore,
                        )
                        changed = true
                    }
                }
                if (changed) rebuild(expandToday = true)
            }
        } catch (_: Exception) {
            // Network or parse issue — try again on the next pass.
        }
    }
}
