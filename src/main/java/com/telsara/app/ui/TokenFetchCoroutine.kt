/*
 * Runs the work chosen by caseIndex. Cases 0 to 3 return a native auth token for the application
 * instance, and case 4 primes the live repository for a new session and returns Unit. Any other
 * value returns football schedule fixtures, scraped from a public listings page with Jsoup. The
 * scraped fixtures are stored in ScheduleCache together with the fetch time, and later calls check
 * that time to decide whether to fetch again.
 */
package com.telsara.app.ui

import kotlinx.coroutines.CoroutineScope
import org.jsoup.Jsoup
import org.jsoup.helper.HttpConnection
import com.telsara.app.MyApplication
import com.telsara.app.security.NativeUtils
import app.live.LiveRepository
import app.live.LstvFixture
import app.live.ScheduleCache
import app.live.ScheduleEntry

class TokenFetchCoroutine(private val caseIndex: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (caseIndex) {
        0 -> NativeUtils.generateAuthToken(MyApplication.getInstance())
        1 -> NativeUtils.generateAuthToken(MyApplication.getInstance())
        2 -> NativeUtils.generateAuthToken(MyApplication.getInstance())
        3 -> NativeUtils.generateAuthToken(MyApplication.getInstance())
        4 -> {
            LiveRepository.primeForNewAppSession()
            Unit
        }
        else -> {
            // Example: an entry stored at time t is reused until t + 299999 ms; from t + 300000
            // the page is fetched again.
            val now = System.currentTimeMillis()
            val cached = ScheduleCache.latestEntry
            // Reuse the cached schedule for five minutes
            if (cached != null && now - cached.timestamp < 5 * 60 * 1000L) {
                cached.fixtures
            } else {
                val fixtures: List<LstvFixture> = try {
                    val connection = Jsoup.connect("https://www.livesoccertv.com/schedules/")
                    connection.userAgent(HttpConnection.DEFAULT_UA)
                    connection.timeout(30000)
                    // HTTP error statuses do not throw, so an error page simply parses to no
                    // matching rows.
                    connection.ignoreHttpErrors(true)
                    val doc = connection.get()
                    val out = mutableListOf<LstvFixture>()
                    // A row is skipped unless it has a non-blank id, a match link and both team
                    // names.
                    for (row in doc.select("table.schedules tr.matchrow")) {
                        val mid = row.attr("id")
                        if (mid.isBlank()) continue
                        val matchTd = row.selectFirst("td.matchcol a[href^=/match/]") ?: continue

                        val href = matchTd.attr("href")
                        val matchHref = href.substringBefore("#").let {
                            if (it.startsWith("http")) it else "https://www.livesoccertv.com$it"
                        }

                        val titleAttr = matchTd.attr("title").let { 
                            if (it.isBlank()) matchTd.text() else it 
                        }
                        // The title attribute, or the link text when it is blank, is split once on
                        // " vs " or " VS "; "Arsenal vs Chelsea" gives home Arsenal and away
                        // Chelsea.
                        val teams = titleAttr.split(" vs ", " VS ", limit = 2)
                        val home = teams.getOrNull(0)?.let { it.trim() }?.takeIf { it.isNotEmpty() } ?: ""
                        val away = teams.getOrNull(1)?.let { it.trim() }?.takeIf { it.isNotEmpty() } ?: ""

                        if (home.isEmpty() || away.isEmpty()) continue

                        val tsSpan = row.selectFirst("span.timecell span.ts")
                        // A missing or non-numeric value leaves kickoffMs null.
                        val dvUtc  = tsSpan?.attr("dv")?.let { it.toLongOrNull() }

                        // hasTv is true only when data-has-tv is exactly "1".
                        val hasLstvTv = row.attr("data-has-tv") == "1"

                        out += LstvFixture(
                            matchId   = mid,
                            home      = home,
                            away      = away,
                            kickoffMs = dvUtc,
                            matchUrl  = matchHref,
                            hasTv     = hasLstvTv
                        )
                    }
                    out
                } catch (e: Exception) {
                    // Any exception, such as a 30-second timeout, yields an empty list. That empty
                    // list is still cached below, so no new fetch happens for five minutes.
                    emptyList()
                }
                ScheduleCache.latestEntry = ScheduleEntry(fixtures, now)
                fixtures
            }
        }
    }
}
