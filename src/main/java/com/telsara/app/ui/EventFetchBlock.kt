/*
 * Runs one of several asynchronous tasks chosen by an integer case, casting the held target to the
 * type that case expects. Cases 0, 3 and 4 roll back a paging step on a fragment, and cases 1 and
 * 2 read list or storage state. Case 5 hands off to configuration loading, and 6 and 7 are worker
 * bodies that download today's match page and pass it to the worker's parse and notify methods.
 * Any other case treats the target as a page URL and scrapes its channel list, caching the result
 * per URL.
 */
package com.telsara.app.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.work.ListenableWorker
import app.channels.ConfigManager
import app.channels.ErrorState
import app.channels.NetworkHelper
import app.channels.PublicIpProvider
import app.downloads.ui.DownloadsViewModel
import app.live.ChannelEntry
import app.live.ScheduleCache
import androidx.preference.PreferenceManager
import com.telsara.app.R
import com.telsara.app.model.MatchChannel
import com.telsara.app.security.NativeUtils
import com.telsara.app.security.SessionTokenCache
import com.telsara.app.ui.home.HomeFragment
import com.telsara.app.ui.movies.MoviesFragment
import com.telsara.app.ui.movies.VodCategoryFragment
import com.telsara.app.util.EventCheckWorker
import com.telsara.app.worker.MatchNotificationWorker
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jsoup.Jsoup
import org.jsoup.helper.HttpConnection
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.io.FileWalkDirection

/**
 * The target must have the type cast for caseId, or the cast throws ClassCastException.
 */
class EventFetchBlock(val caseId: Int, val target: Any) {
    /**
     * The return type depends on the case, so callers must know which case they started. In the
     * fallback case a blank URL gives an empty list, and a cached entry younger than 300000 ms is
     * reused. Otherwise channels are deduplicated by lower-cased name, keeping the first seen in
     * page order, and the list is cached with the current time even when it came back empty after
     * an exception.
     */
    suspend fun execute(): Any? {
        return when (caseId) {
            // Only when the fragment is attached does this clear loading and step page back by
            // one, so 4 becomes 3.
            0 -> { val f = target as VodBrowseFragment; if (f.isAdded) { f.loading = false; f.page-- }; Unit }
            // Gives the selectedFilterIndex of the home row whose title is the my-list string, or
            // -1 when no row matches.
            1 -> { val f = target as HomeFragment; val title = f.getString(R.string.title_my_list); f.homeAdapter.rows.find { it.title == title }?.selectedFilterIndex ?: -1 }
            // Sums the sizes of all files found by walking filesDir/downloads and posts the total
            // to filter; postValue allows this off the main thread.
            2 -> { val vm = target as DownloadsViewModel; val context = vm.getApplication<Application>(); val downloadsDir = File(context.filesDir, "downloads"); vm.filter.postValue(downloadsDir.walk(FileWalkDirection.TOP_DOWN).filter { it.isFile }.sumOf { it.length() }) }
            3 -> { val f = target as MoviesFragment; if (f.isAdded) { f.loading = false; f.page-- }; Unit }
            4 -> { val f = target as VodCategoryFragment; if (f.isAdded) { f.loading = false; f.page-- }; Unit }
            5 -> ConfigManager.fetchConfig(target as Context)
            // Reports success without fetching when event notifications are off, and they default
            // to on. The language is the saved selection or else the device language. A
            // non-success reply is closed and still counts as success, while any exception asks
            // for a retry.
            6 -> { val worker = target as EventCheckWorker; val context = worker.applicationContext; val prefs = context.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE); if (!prefs.getBoolean("event_notifications_enabled", true)) { ListenableWorker.Result.success() } else { try { val systemLang = Locale.getDefault().language; val selectedLang = PreferenceManager.getDefaultSharedPreferences(context).getString("Locale.Helper.Selected.Language", systemLang) ?: systemLang; val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); val todayDate = sdf.format(Date()); val scaffoldUrl = "https://www.ysscores.com/$selectedLang/today_matches?date=$todayDate"; val client = OkHttpClient(); val request = Request.Builder().url(scaffoldUrl).build(); val response = client.newCall(request).execute(); if (response.isSuccessful) { val html = response.body?.string() ?: ""; val events = worker.parseEvents(html); worker.notifyLiveEvents(events) } else response.close(); ListenableWorker.Result.success() } catch (e: Exception) { ListenableWorker.Result.retry() } } }
            // Unlike case 6, this case has no on/off check, a non-success reply asks for a retry,
            // and an exception fails the work.
            7 -> { val worker = target as MatchNotificationWorker; try { val context = worker.applicationContext; val language = Locale.getDefault().language; val systemLang = PreferenceManager.getDefaultSharedPreferences(context).getString("Locale.Helper.Selected.Language", language) ?: language; val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); val todayDate = sdf.format(Date()); val scaffoldUrl = "https://www.ysscores.com/$systemLang/today_matches?date=$todayDate"; val client = OkHttpClient(); val request = Request.Builder().url(scaffoldUrl).build(); val response = client.newCall(request).execute(); if (response.isSuccessful) { val html = response.body?.string() ?: ""; val matches = worker.parseMatches(html); worker.notifyUpcomingMatches(matches); ListenableWorker.Result.success() } else { response.close(); ListenableWorker.Result.retry() } } catch (e: Exception) { e.printStackTrace(); ListenableWorker.Result.failure() } }
            else -> { val url = target as String; if (url.isBlank()) return emptyList<MatchChannel>(); val now = System.currentTimeMillis(); (ScheduleCache.entries[url] as ChannelEntry?)?.takeIf { now - it.timestamp < 300000L }?.channels ?: run { try { val connection = Jsoup.connect(url); connection.userAgent(HttpConnection.DEFAULT_UA); connection.timeout(20000); connection.ignoreHttpErrors(true); val doc = connection.get(); val channelsByName = LinkedHashMap<String, MatchChannel>(); for (row in doc.select("div#dynamic-international-tv table.ichannels tr")) { val country = row.selectFirst("td:first-child span.flag")?.text()?.trim(); for (link in row.select("td:eq(1) a[href^=/channels/]")) { val name = link.text().trim(); if (name.isEmpty()) continue; channelsByName.putIfAbsent(name.lowercase(Locale.ROOT), MatchChannel(name, null, country, null)) } }; channelsByName.values.toList() } catch (e: Exception) { emptyList() }.also { ScheduleCache.entries[url] = ChannelEntry(it, now) } } }
        }
    }
}
