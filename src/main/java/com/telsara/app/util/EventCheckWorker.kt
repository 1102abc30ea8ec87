package com.telsara.app.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telsara.app.R
import com.telsara.app.model.Event
import com.telsara.app.model.Team
import com.telsara.app.ui.EventFetchBlock
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * The event-check job: EventFetchBlock case 6 fetches today's matches page, and the matches live
 * now are posted as one notification that opens Events.
 */
class EventCheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = EventFetchBlock(6, this).execute() as Result

    /** The live matches of a today_matches page: the items EventsRefreshCoroutine treats as live. */
    fun parseEvents(html: String): List<Event.EventItem> =
        Jsoup.parse(html, "https://www.ysscores.com/").select("a.ajax-match-item.active-match").map { parseMatchItem(it) }

    /** No live match posts nothing; several share the one notification, one title per line. */
    fun notifyLiveEvents(events: List<Event.EventItem>) {
        if (events.isEmpty()) return
        NotificationHelper.createNotificationChannel(applicationContext)
        NotificationHelper.showEventNotification(applicationContext, applicationContext.getString(R.string.notif_live_events_title), events.joinToString("\n") { it.title })
    }

    companion object {
        /**
         * One match item of the today_matches page. match_id, data-minutes and the two results are
         * read as EventsRefreshCoroutine reads them; the teams come from the link's title ("Home vs
         * Away", else its text), the way TokenFetchCoroutine reads a match link.
         */
        fun parseMatchItem(item: Element): Event.EventItem {
            val teams = item.attr("title").ifBlank { item.text() }.split(" vs ", " VS ", limit = 2)
            // "ended" or a blank value is no minute; a minute reads as 45', which isLive counts.
            val minutes = item.selectFirst(".match-inner-progress-wrap")?.attr("data-minutes")?.takeIf { it.isNotBlank() && it != "ended" }
            val first = item.selectFirst(".first-team-result")?.text()
            val second = item.selectFirst(".second-team-result")?.text()
            return Event.EventItem(
                item.attr("match_id").toLongOrNull(), null,
                Team(teams.getOrNull(0)?.trim(), null), Team(teams.getOrNull(1)?.trim(), null),
                null, null, null, null,
                minutes?.let { "$it'" }, if (first != null && second != null) "$first - $second" else null,
                null, item.absUrl("href").ifBlank { null }
            )
        }
    }
}
