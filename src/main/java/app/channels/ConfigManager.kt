/*
 * Holds the app's remote configuration in mutable fields of one shared object, loads it from a
 * server and answers URL and host questions from it. fetchConfig checks connectivity, posts an
 * encoded request, decodes the reply and hands the JSON to applyConfig. applyConfig overwrites the
 * fields, writes them to the app_prefs SharedPreferences, pushes ad settings to AnalyticsHelper
 * and empties the live and movie caches. errorState records why the last load failed.
 * checkForChanges wraps a load in before and after snapshots, and getLiveApiUrl picks the premium
 * live URL while the stored premium expiry lies in the future.
 */
package app.channels

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import app.channels.model.RankedMovie
import app.live.LiveRepository
import app.util.AppUtils
import com.telsara.app.MyApplication
import com.telsara.app.security.NativeUtils
import com.telsara.app.security.SessionTokenCache
import com.telsara.app.util.AnalyticsHelper
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ConfigManager {

    // ── All Config Fields ──────────────────────────────────────────
    var appStatus: String = "OK"
    var appMessage: String? = ""
    var liveApiUrl: String = ""
    var livePremiumApiUrl: String? = ""
    var movieApiUrl: String = ""
    var moviboxPlayUrl: String? = ""
    var downloaderCode: String? = ""
    var telegramUrl: String? = ""
    var telegramSupportUrl: String? = ""
    var websiteUrl: String? = ""
    var useMovieProxy: Boolean = true
    var movieProvider: String = "tmdb"
    var proxyStreamLinks: Boolean = false
    /**
     * Only failure paths in fetchConfig and applyConfig assign this, so after a successful load it
     * still holds the value left by the last failure.
     */
    var errorState: ErrorState = ErrorState.CONNECTION_FAILED
    var homeRankingList: List<RankedMovie> = emptyList()
    var adblockerProtectionEnabled: Boolean = false
    var adblockerPackages: List<String> = emptyList()

    // Provider domain overrides (from API config)
    var vidsrcDomain: String = ""
    var vidzyDomain: String = ""
    var fourkDomain: String = ""
    var superembedDomain: String = ""
    var autoembedDomain: String = ""
    /**
     * Empty when the key is absent. applyConfig also saves each of these values to app_prefs under
     * its snake_case key.
     */
    var tmdbApiKey: String = ""
    var tmdbApiEndpoint: String = ""
    var movieboxDomains: String = ""
    var vidyDomain: String = ""

    // ── Apply config from a JSONObject ─────────────────────────────
    /**
     * Applies config from a JSONObject containing all config fields.
     * Persists values to SharedPreferences and invalidates caches.
     * Returns true if the config had valid URLs.
     */
    fun applyConfig(context: Context, obj: JSONObject): Boolean {
        // App status
        appStatus = obj.optString("app_status", "OK")
        appMessage = obj.optString("app_message", "")

        // API URLs — auto-append trailing slash
        liveApiUrl = obj.optString("liveApiUrl", "").let {
            // A trailing slash is added so relative paths can be appended: "base" becomes "base/",
            // and an empty value stays empty.
            if (it.isNotEmpty() && !it.endsWith("/")) "$it/" else it
        }
        // The camelCase key is read first. The snake_case key is read only when the first is
        // missing or empty, and the same slash rule then applies.
        livePremiumApiUrl = obj.optString("liveApiPremiumUrl", "").ifEmpty {
            obj.optString("live_api_premium_url", "")
        }.let { if (it.isNotEmpty() && !it.endsWith("/")) "$it/" else it }
        // Unlike the live URLs, this one has a single trailing slash removed, so "base/" becomes
        // "base".
        movieApiUrl = obj.optString("movieApiUrl", "").removeSuffix("/")
        moviboxPlayUrl = obj.optString("moviboxpalyurl", "")

        // Movie/proxy settings
        useMovieProxy = obj.optBoolean("useMovieProxy", true)
        movieProvider = obj.optString("movieProvider", "tmdb")
        proxyStreamLinks = obj.optBoolean("proxyStreamLinks", false)

        // AdBlocker settings
        adblockerProtectionEnabled = obj.optBoolean("adblocker_protection_enabled", false)
        val adblockerList = mutableListOf<String>()
        val adblockerArr = obj.optJSONArray("adblocker_packages")
        if (adblockerArr != null) {
            for (i in 0 until adblockerArr.length()) {
                // Entries are trimmed, and blank or non-string entries that yield an empty string
                // are dropped. A missing array gives an empty list.
                val str = adblockerArr.optString(i, "").trim()
                if (str.isNotEmpty()) adblockerList.add(str)
            }
        }
        adblockerPackages = adblockerList

        // Extra cached fields
        val activationRequired = obj.optBoolean("activation_required", false)
        val adsEnabled = obj.optInt("ads", 0)
        val isPremium = obj.optBoolean("is_premium", false)
        val premiumExpireDate = obj.optLong("expire_date", 0L)

        val inmobiInterstitialId = obj.optString("inmobi_interstitial", "")
        val webviewAdUrl = obj.optString("webview_url", "")
        // -1 marks a missing value. The prefs writes below are then skipped, so an earlier stored
        // value survives.
        val webviewCountdown = obj.optInt("webview_countdown_seconds", -1)
        val adIntervalMs = obj.optLong("ad_interval_ms", -1L)
        val bannerCodeHtml = obj.optString("banner_code", "")
        val bannerLegacyHtml = obj.optString("banner_html", "")
        val bannerAdsUrl = obj.optString("banner_adsurl", "")
        val proxySecret = obj.optString("proxy_secret", "")
        val fallbackLiveUrl = obj.optString("fallbackliveurl", "")
        val turboWorkEnabled = obj.optBoolean("turbowork", true)
        downloaderCode = obj.optString("downoaderCode", "")
        telegramUrl = obj.optString("telegram_url", "")
        // Prefer `telegram_support` and fall back to `telegram_support_url`.
        telegramSupportUrl = obj.optString("telegram_support", "").ifEmpty {
            obj.optString("telegram_support_url", "")
        }
        websiteUrl = obj.optString("websiteUrl", "")

        // Provider domains from API
        vidsrcDomain = obj.optString("vidsrc_domain", "")
        vidzyDomain = obj.optString("vidzy_domain", "")
        fourkDomain = obj.optString("fourk_domain", "")
        superembedDomain = obj.optString("superembed_domain", "")
        autoembedDomain = obj.optString("autoembed_domain", "")
        tmdbApiKey = obj.optString("tmdb_api_key", "")
        tmdbApiEndpoint = obj.optString("tmdb_api_endpoint", "")
        movieboxDomains = obj.optString("moviebox_domains", "")
        vidyDomain = obj.optString("vidy_domain", "")

        // Device info (read but not used)
        val deviceId = obj.optString("device_id", "")
        val clientIp = obj.optString("client_ip", "")

        // Home ranking list
        val rankingList = mutableListOf<RankedMovie>()
        val rankingArr = obj.optJSONArray("homerankingMovie")
        if (rankingArr != null) {
            for (i in 0 until rankingArr.length()) {
                // Entries that are not objects are skipped, and objects without both a non-empty
                // id and a non-empty title are dropped.
                val item = rankingArr.optJSONObject(i) ?: continue
                val id = item.optString("id", "")
                val title = item.optString("title", "")
                if (id.isNotEmpty() && title.isNotEmpty()) {
                    rankingList.add(RankedMovie(id, title))
                }
            }
        }
        homeRankingList = rankingList

        // Validate URLs
        if (liveApiUrl.isBlank() || movieApiUrl.isBlank()) {
            Log.e("ConfigManager", "Missing critical URLs in config payload")
            errorState = ErrorState.API_FAILED
            // Persist premium state even when URLs are missing
            context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().apply {
                if (isPremium) {
                    // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, so premium counts as active for
                    // two days from this load. getLiveApiUrl and checkForChanges compare the
                    // current time against this value.
                    putLong("server_premium_expiry", System.currentTimeMillis() + (2 * 24 * 60 * 60 * 1000L))
                    putLong("premium_expire_date", premiumExpireDate)
                } else {
                    remove("server_premium_expiry")
                    putLong("premium_expire_date", premiumExpireDate)
                }
                putLong("last_config_sync", System.currentTimeMillis())
                apply()
            }
            context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().apply()
            return false
        }

        // Persist to SharedPreferences
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().apply {
            putString("dynamic_live_api_url", liveApiUrl)
            putString("dynamic_movie_api_url", movieApiUrl)
            putString("dynamic_moviebox_play_url", moviboxPlayUrl)
            putBoolean("dynamic_use_movie_proxy", useMovieProxy)
            putBoolean("dynamic_proxy_stream_links", proxyStreamLinks)
            putBoolean("cached_activation_required", activationRequired)
            putString("inmobi_interstitial_id", inmobiInterstitialId)
            putString("webview_ad_url", webviewAdUrl)
            if (webviewCountdown != -1) putInt("webview_countdown_seconds", webviewCountdown)
            if (adIntervalMs != -1L) putLong("ad_interval_ms", adIntervalMs)
            
            // Prefer banner_code, fall back to banner_html
            val finalBannerCode = if (bannerCodeHtml.isNotBlank()) bannerCodeHtml else bannerLegacyHtml
            putString("banner_code", finalBannerCode)
            
            putString("banner_adsurl", bannerAdsUrl)
            putString("fallback_live_url", fallbackLiveUrl)
            putBoolean("turbo_work", turboWorkEnabled)
            putString("telegram_support_url", telegramSupportUrl)
            putBoolean("adblocker_protection_enabled", adblockerProtectionEnabled)
            // Stored as a set, so duplicate package names collapse and the list order is not kept.
            putStringSet("adblocker_packages", adblockerPackages.toSet())
            putString("vidsrc_domain", vidsrcDomain)
            putString("vidzy_domain", vidzyDomain)
            putString("fourk_domain", fourkDomain)
            putString("superembed_domain", superembedDomain)
            putString("autoembed_domain", autoembedDomain)
            putString("tmdb_api_key", tmdbApiKey)
            putString("tmdb_api_endpoint", tmdbApiEndpoint)
            putString("moviebox_domains", movieboxDomains)
            putString("vidy_domain", vidyDomain)
            putLong("last_config_sync", System.currentTimeMillis())
            apply()
        }

        // Apply premium expiry
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().apply {
            if (isPremium) {
                putLong("server_premium_expiry", System.currentTimeMillis() + (2 * 24 * 60 * 60 * 1000L))
                putLong("premium_expire_date", premiumExpireDate)
            } else {
                remove("server_premium_expiry")
                putLong("premium_expire_date", premiumExpireDate)
            }
            putLong("last_config_sync", System.currentTimeMillis())
            apply()
        }

        // Update the banner values cached in AppPrefs and persist them
        val effectiveBanner = bannerCodeHtml.ifBlank { bannerLegacyHtml }
        // The effective banner HTML goes into AppPrefs' username slot and the banner ads URL into
        // its password slot. The logged-in flag is true when either value is non-blank.
        AppPrefs.cachedUsername = effectiveBanner
        AppPrefs.cachedPassword = bannerAdsUrl
        // Any exception while writing these prefs is swallowed, so the rest of the config is still
        // applied.
        try {
            val isAuthenticated = (!effectiveBanner.isNullOrBlank()) || (!bannerAdsUrl.isNullOrBlank())
            AppPrefs.getPrefs().edit().apply {
                putString(AppPrefs.usernameKey, effectiveBanner)
                putString(AppPrefs.passwordKey, bannerAdsUrl)
                putBoolean(AppPrefs.loggedInKey, isAuthenticated)
                apply()
            }
        } catch (e: Exception) {
        }

        // Invalidate caches
        val intervalToUse = if (adIntervalMs == -1L) 5 * 60 * 1000L else adIntervalMs
        AnalyticsHelper.updateFromServerConfig(
            adsEnabled,
            intervalToUse,
            webviewAdUrl,
            if (webviewCountdown != -1) webviewCountdown else 5
        )
        // These caches are cleared so the next reads fetch from the newly applied URLs rather than
        // serving data from the old ones.
        LiveRepository.invalidateCache()
        AppUtils.cachedMovies = null
        AppUtils.cachedSeries = null
        AppUtils.cachedCategories = null
        AppUtils.cachedEpg = null
        AppUtils.cachedLive = null
        AppUtils.cacheTime = 0
        AppUtils.cacheKey = null

        // Both URLs passed the blank check above, and a non-blank string is non-empty, so this
        // returns true when reached.
        return liveApiUrl.isNotEmpty() && movieApiUrl.isNotEmpty()
    }

    // ── Run on IO dispatcher ───────────────────────────────────────
    suspend fun runOnIo(context: Context): Boolean {
        // Suspends the caller while fetchConfig runs on Dispatchers.IO, and returns its result.
        return fetchConfig(context)
    }

    /**
     * Runs on Dispatchers.IO. It fails fast with CONNECTION_FAILED when no active network has a
     * Wi-Fi, cellular or Ethernet transport. Otherwise NativeUtils builds a payload from the
     * two-letter locale language ("en" if that lookup throws) and the stored activation code. The
     * payload is sent as field "d", plus "ip" when a public IP is known, in a POST with 30 s
     * timeouts that resolves names through NetworkHelper. A failed HTTP status, an empty body, an
     * empty "d" or a failed decryption gives API_FAILED and false. Thrown exceptions are mapped by
     * classifyError. Otherwise the decoded JSON goes to applyConfig.
     */
    suspend fun fetchConfig(context: Context): Boolean = withContext(Dispatchers.IO) { val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager; val network = cm?.activeNetwork; val capabilities = if (network != null) cm?.getNetworkCapabilities(network) else null; if (capabilities == null || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) { ConfigManager.errorState = ErrorState.CONNECTION_FAILED; return@withContext false }; try { val lang = try { context.resources.configuration.locales[0].language.take(2) } catch (e: Exception) { "en" }; val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE); val code = prefs.getString("activation_code", "") ?: ""; val json = NativeUtils.buildConfigPayload(context, lang, code); if (json.isNullOrBlank()) { Log.e("ConfigManager", "Native payload builder returned empty!"); ConfigManager.errorState = ErrorState.API_FAILED; return@withContext false }; val realIp = PublicIpProvider.getPublicIp(); val requestBody = if (!realIp.isBlank()) { "{\"d\":\"${json}\",\"ip\":\"${realIp}\"}" } else { "{\"d\":\"${json}\"}" }; val client = OkHttpClient.Builder().dns(NetworkHelper).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build(); val request = Request.Builder().url("https://api.config-service.example/api/v2/config").header("X-Session-Token", SessionTokenCache.get(context)).post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType())).build(); val response = client.newCall(request).execute(); if (!response.isSuccessful) { response.close(); Log.e("ConfigManager", "Config POST failed: HTTP ${response.code}"); ConfigManager.errorState = ErrorState.API_FAILED; return@withContext false }; val responseJson = response.body?.string(); if (responseJson.isNullOrEmpty()) { ConfigManager.errorState = ErrorState.API_FAILED; return@withContext false }; val responseData = JSONObject(responseJson); val dField = responseData.optString("d", ""); if (dField.isBlank()) { Log.e("ConfigManager", "Response missing 'd' field"); ConfigManager.errorState = ErrorState.API_FAILED; return@withContext false }; val decryptedJson = NativeUtils.nativeDecryptConfigResponse(dField); if (decryptedJson.isNullOrBlank()) { Log.e("ConfigManager", "Response decryption failed"); ConfigManager.errorState = ErrorState.API_FAILED; return@withContext false }; val config = JSONObject(decryptedJson); ConfigManager.applyConfig(context, config) } catch (e: Exception) { Log.e("ConfigManager", "Error fetching config", e); val errState = NetworkHelper.classifyError(context, e); ConfigManager.errorState = errState; false } }

    // ── Periodic re-check (main screen, every 2 hours) ─────────────
    /**
     * Loads the config again and reports whether anything the main screen shows changed: the app
     * status or message, the API URLs or the premium state. A failed load reports no change.
     */
    suspend fun checkForChanges(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // The premium entry is a Boolean, not the expiry itself. A reload that only pushes the
        // expiry two more days ahead keeps it true and counts as no change, while expiry passing
        // or premium being removed flips it.
        val before = listOf(appStatus, appMessage, liveApiUrl, movieApiUrl,
            System.currentTimeMillis() < prefs.getLong("server_premium_expiry", 0L))
        // A failed load returns early, so a partial applyConfig that stopped at missing URLs but
        // still changed the fields is reported as no change.
        if (!runOnIo(context)) return false
        val after = listOf(appStatus, appMessage, liveApiUrl, movieApiUrl,
            System.currentTimeMillis() < prefs.getLong("server_premium_expiry", 0L))
        // List equality compares element by element, so one differing value among the five makes
        // this true.
        return before != after
    }

    // ── Offline content ─────────────────────────────────────────────
    /**
     * True when downloaded files exist (the downloads folder under filesDir), the content that
     * offline mode can play without the config.
     */
    fun hasOfflineCache(): Boolean {
        // The downloads folder is walked recursively, so a single regular file at any depth makes
        // this true.
        val dir = File(MyApplication.getInstance().filesDir, "downloads")
        return dir.walk().any { it.isFile }
    }

    // ── Get dynamic base URL for Live API ──────────────────────────
    fun getLiveApiUrl(app: MyApplication?): String {
        // A null app falls back to the application singleton for reading prefs.
        val ctx = app ?: MyApplication.getInstance()
        val prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val expiry = prefs.getLong("server_premium_expiry", 0L)
        // The premium URL is used only while the stored expiry lies in the future and the URL is
        // non-blank. For example, an expiry two days ahead with an empty premium URL still gives
        // liveApiUrl.
        if (System.currentTimeMillis() < expiry && !livePremiumApiUrl.isNullOrBlank()) {
            return livePremiumApiUrl!!
        }
        return liveApiUrl
    }

    // ── Host check utility ─────────────────────────────────────────
    fun isOfficialHost(url: String): Boolean {
        // An unparseable URL is never official. The host from websiteUrl is tried first, then a
        // fixed built-in domain.
        val host = hostOf(url.trim()) ?: return false
        // A websiteUrl that is empty, has no scheme or fails to parse gives a null host, which
        // skips this check.
        val officialHost = try { URI(websiteUrl).host } catch (e: Exception) { null }
        if (!officialHost.isNullOrEmpty() && matchesHost(host, officialHost)) return true
        return matchesHost(host, "official-site.example")
    }

    private fun hostOf(url: String): String? {
        val parsed = try { URI(url).host } catch (e: Exception) { null }
        if (parsed != null || url.contains("://")) return parsed
        return try { URI("http://$url").host } catch (e: Exception) { null }
    }

    /**
     * Case-insensitive exact or subdomain match. "cdn.a.b" matches "a.b" because of the required
     * dot, but "xa.b" does not.
     */
    private fun matchesHost(host: String, expected: String): Boolean =
        host.equals(expected, ignoreCase = true) || host.endsWith(".$expected", ignoreCase = true)
}
