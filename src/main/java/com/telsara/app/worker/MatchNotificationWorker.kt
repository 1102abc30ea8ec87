package com.telsara.app.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telsara.app.R
import com.telsara.app.model.Event
import com.telsara.app.ui.EventFetchBlock
import com.telsara.app.util.EventCheckWorker
import com.telsara.app.util.NotificationHelper
import org.jsoup.Jsoup

/**
 * The match-notification job: EventFetchBlock case 7 fetches today's matches page, and the
 * matches not yet started are posted as one notification that opens Events.
 */
class MatchNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = EventFetchBlock(7, this).execute() as Result

    /** Matches neither live nor ended: no active-match class and no progress minutes. */
    fun parseMatches(html: String): List<Event.EventItem> =
        Jsoup.parse(html, "https://www.ysscores.com/").select("a.ajax-match-item:not(.active-match)")
            .filter { it.selectFirst(".match-inner-progress-wrap")?.attr("data-minutes").isNullOrBlank() }
            .map { EventCheckWorker.parseMatchItem(it) }

    /** No upcoming match posts nothing; several share the one notification, one title per line. */
    fun notifyUpcomingMatches(matches: List<Event.EventItem>) {
        if (matches.isEmpty()) return
        NotificationHelper.createNotificationChannel(applicationContext)
        NotificationHelper.showEventNotification(applicationContext, applicationContext.getString(R.string.notif_upcoming_matches_title), matches.joinToString("\n") { it.title })
    }
}
