/*
 * Decides when to show a full-screen WebView interstitial and fills an inline WebView banner,
 * keeping its settings in one process-wide object backed by the "app_prefs" SharedPreferences
 * file. initialize should run first so appContext is set; until then markAdShown and the loaded
 * flags write nothing. showInterstitial checks, in order, the activity state, the premium expiry,
 * video playback, config reread from prefs, the cooldown and the mode. Only then does it launch
 * WebViewInterstitialActivity, holding the callback until the host forwards onActivityResult.
 * updateFromServerConfig changes memory only, and mode is never read from prefs.
 */
package com.telsara.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout

object AnalyticsHelper {
    /**
     * Used as the log tag for every Log.d call in this object.
     */
    private val TAG by lazy { listOf("Analytics", "Helper").joinToString("") }

    /**
     * Every assignment after this clamps the value with maxOf, so the interval never drops below
     * MIN_AD_INTERVAL_MS.
     */
    private var adIntervalMs = 300_000L // default 5 minutes
    /**
     * Epoch millis of the last launched interstitial, where 0 means never, so the first cooldown
     * check passes; volatile so writes from one thread are seen by readers on another.
     */
    @Volatile
    private var lastAdShowTime = 0L
    /**
     * showInterstitial treats only 0 specially; 4 and every other value lead to the WebView
     * interstitial.
     */
    private var adsMode = 4
    /**
     * Holds the application context rather than an Activity; it stays null until initialize runs.
     */
    private var appContext: Context? = null
    /**
     * At most one banner is held; loadBanner destroys the previous WebView before it creates
     * another.
     */
    private var bannerWebView: android.webkit.WebView? = null
    /**
     * Stays empty until a non-blank URL arrives from the server or a stored URL is read from
     * prefs.
     */
    private var webviewAdUrl = ""
    private var webviewCountdownSeconds = 5
    private const val MIN_AD_INTERVAL_MS = 300_000L
    /**
     * If a second interstitial launches before a result arrives, it replaces this callback and the
     * earlier one is never called.
     */
    private var pendingOnComplete: (() -> Unit)? = null
    val REQ_WEBVIEW_AD = 9001
    /**
     * Resolves to "app_prefs", the same file that getAdFreeExpiryTime and isAdFreeActive name
     * literally.
     */
    private val PREFS_NAME by lazy { listOf("app", "prefs").joinToString("_") }

    private val KEY_AD_INTERVAL by lazy { listOf("ad", "interval", "ms").joinToString("_") }

    private val KEY_LAST_AD_TIME by lazy { listOf("last", "ad", "show", "time").joinToString("_") }

    private val KEY_ADS_MODE by lazy { listOf("ads", "mode").joinToString("_") }

    private val KEY_WEBVIEW_URL by lazy { listOf("webview", "ad", "url").joinToString("_") }

    private val KEY_WEBVIEW_COUNTDOWN by lazy { listOf("webview", "countdown", "seconds").joinToString("_") }

    private val KEY_BANNER_LOADED by lazy { listOf("banner", "loaded").joinToString("_") }

    private val KEY_INTERSTITIAL_LOADED by lazy { listOf("interstitial", "loaded").joinToString("_") }

    // The values of the nine lazy names above, in their order (ServiceFactory types 10 to 18).
    @JvmStatic fun initFirstLazy(): String = TAG
    @JvmStatic fun initSecondLazy(): String = PREFS_NAME
    @JvmStatic fun initThirdLazy(): String = KEY_AD_INTERVAL
    @JvmStatic fun initFourthLazy(): String = KEY_LAST_AD_TIME
    @JvmStatic fun initFifthLazy(): String = KEY_ADS_MODE
    @JvmStatic fun initSixthLazy(): String = KEY_WEBVIEW_URL
    @JvmStatic fun initSeventhLazy(): String = KEY_WEBVIEW_COUNTDOWN
    @JvmStatic fun initEighthLazy(): String = KEY_BANNER_LOADED
    @JvmStatic fun initNinthLazy(): String = KEY_INTERSTITIAL_LOADED

    // Video playing state for smart ad triggering
    @Volatile
    private var isVideoPlaying = false

    // Init — keeps the application context and loads the stored ad config
    fun initialize(context: Context) {
        // Only the application context is kept, so this object does not hold on to the caller's
        // Activity.
        appContext = context.applicationContext
        val prefs = appContext!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored value of 60_000 becomes 300_000, while 600_000 is kept; a missing key yields
        // the minimum.
        adIntervalMs = maxOf(MIN_AD_INTERVAL_MS, prefs.getLong(KEY_AD_INTERVAL, MIN_AD_INTERVAL_MS))
        lastAdShowTime = prefs.getLong(KEY_LAST_AD_TIME, 0L)
        // getString returns null when the key is absent, and the current URL is then kept.
        webviewAdUrl = prefs.getString(KEY_WEBVIEW_URL, null) ?: webviewAdUrl
        webviewCountdownSeconds = prefs.getInt(KEY_WEBVIEW_COUNTDOWN, 5)
        android.util.Log.d(TAG, "AnalyticsHelper initialized with mode: $adsMode, interval: $adIntervalMs ms, countdown: $webviewCountdownSeconds s")
    }

    // Set video playing state — call when video starts/stops
    fun setVideoPlaying(playing: Boolean) {
        // While this is true, every showInterstitial call skips the ad and runs onComplete at
        // once; callers must set it back to false.
        isVideoPlaying = playing
        android.util.Log.d(TAG, "Video playing state: $playing")
    }

    // Returns true if enough time has passed since the last ad
    private fun cooldownPassed(): Boolean =
        System.currentTimeMillis() - lastAdShowTime >= adIntervalMs

    private fun markAdShown() {
        // Written to prefs as well as memory, so initialize restores the cooldown after a process
        // restart; apply writes asynchronously.
        lastAdShowTime = System.currentTimeMillis()
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putLong(KEY_LAST_AD_TIME, lastAdShowTime)?.apply()
    }

    /**
     * Only writes the flag; nothing in this object reads it back.
     */
    private fun setBannerLoaded(loaded: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(KEY_BANNER_LOADED, loaded)?.apply()
    }

    private fun setInterstitialLoaded(loaded: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(KEY_INTERSTITIAL_LOADED, loaded)?.apply()
    }

    fun loadInterstitial() {
        // No-op
    }

    fun loadRewarded() {
        // No-op
    }

    /**
     * Writes no premium expiry, so isAdFreeActive is unaffected by this call.
     */
    fun grantAdFreePeriod(context: Context) {
        // No-op
    }

    // Start.io ads — disabled stubs
    fun loadStartIoInterstitial() {}
    fun loadStartIoRewardedAd() {}

    // Skippable WebView interstitial ad
    private fun showWebViewInterstitial(activity: Activity, onComplete: () -> Unit) {
        // A finishing activity cannot start another one, so the callback runs at once and the
        // cooldown is left untouched.
        if (activity.isFinishing || activity.isDestroyed) { onComplete(); return }
        // The cooldown is counted from launch, not from when the user closes the ad.
        markAdShown()
        setInterstitialLoaded(true)
        // Saved before launching, because completion arrives later through onActivityResult.
        pendingOnComplete = onComplete
        val intent = Intent(activity, WebViewInterstitialActivity::class.java).apply {
            putExtra("ad_url", webviewAdUrl)
            putExtra("countdown_seconds", webviewCountdownSeconds)
        }
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, REQ_WEBVIEW_AD)
    }

    /** Must be called from Activity.onActivityResult */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        // Any result code, including a cancel, completes the callback; other request codes are
        // ignored, so the host can forward every result here.
        if (requestCode == REQ_WEBVIEW_AD) {
            pendingOnComplete?.invoke()
            // Cleared after the call so that a repeated result does not run the callback twice.
            pendingOnComplete = null
        }
    }

    /**
     * Always reports the key as unhandled, so the host keeps its own handling.
     */
    fun onHostKeyDown(activity: Activity, keyCode: Int): Boolean = false
    fun onHostWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}

    fun clearInterstitialLoaded() {
        setInterstitialLoaded(false)
    }

    fun destroyBanner() {
        // Frees the WebView but does not remove it from its container.
        bannerWebView?.destroy()
        bannerWebView = null
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(KEY_BANNER_LOADED, false)?.apply()
    }

    /**
     * Banner Loading (Adstera WebView)
     * Loads Adstera script using AppPrefs (Username field contains HTML/JS).
     */
    fun loadBanner(activity: Activity, bannerContainer: FrameLayout) {
        // A premium user sees no banner; the container is emptied and collapsed.
        if (isAdFreeActive(activity)) { bannerContainer.removeAllViews(); bannerContainer.visibility = View.GONE; return }
        val code = app.channels.AppPrefs.getUsername()
        val url = app.channels.AppPrefs.getPassword()
        // At least one source is needed, either markup from getUsername or a URL from getPassword.
        if ((code == null || code.isBlank()) && (url == null || url.isBlank())) {
            bannerContainer.removeAllViews()
            bannerContainer.visibility = View.GONE
            return
        }

        // The old banner is taken out of the container before it is destroyed, so only one banner
        // is ever attached.
        bannerWebView?.let {
            bannerContainer.removeView(it)
            it.destroy()
        }

        val webView = android.webkit.WebView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            // Zero is fully transparent in ARGB, letting the container show through.
            setBackgroundColor(0) // Transparent background
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }

        // A URL wins over markup; when both are set, the markup is ignored.
        if (!url.isNullOrBlank()) {
            webView.loadUrl(url)
            android.util.Log.d(TAG, "Adstera banner loaded from URL: $url")
        } else if (!code.isNullOrBlank()) {
            val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body { margin: 0; padding: 0; overflow: hidden; background: transparent; }
                    iframe { border: none; width: 100%; height: 100%; }
                </style>
            </head>
            <body>
                $code
            </body>
            </html>
        """.trimIndent()
            // In this branch url is blank, so the fixed https address always becomes the page's
            // base URL.
            webView.loadDataWithBaseURL(url.takeUnless { it.isNullOrBlank() } ?: "https://adstera.com", html, "text/html", "UTF-8", null)
            android.util.Log.d(TAG, "Adstera banner loaded from HTML code")
        }
        bannerWebView = webView
        bannerContainer.addView(webView)
        bannerContainer.visibility = View.VISIBLE
        // Runs on both paths, so the flag is set once a banner view is attached.
        setBannerLoaded(true)
    }

    // Update from server config
    fun updateFromServerConfig(mode: Int, intervalMs: Long, newWebviewUrl: String, countdownSeconds: Int) {
        // The only place adsMode is assigned.
        adsMode = mode
        this.adIntervalMs = maxOf(MIN_AD_INTERVAL_MS, intervalMs)
        // A blank URL from the server keeps the previous one.
        if (!newWebviewUrl.isBlank()) {
            webviewAdUrl = newWebviewUrl
        }
        // Taken as given, without the clamping applied to the interval.
        webviewCountdownSeconds = countdownSeconds
        android.util.Log.d(TAG, "AnalyticsHelper config updated from server: mode=$adsMode, interval=${this.adIntervalMs} ms")
    }

    // Reload config from SharedPreferences
    fun reloadConfig(context: Context) {
        // Uses the passed context, so it works even when initialize has not yet run.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        adIntervalMs = maxOf(MIN_AD_INTERVAL_MS, prefs.getLong(KEY_AD_INTERVAL, MIN_AD_INTERVAL_MS))
        webviewCountdownSeconds = prefs.getInt(KEY_WEBVIEW_COUNTDOWN, 5)
        webviewAdUrl = prefs.getString(KEY_WEBVIEW_URL, null) ?: webviewAdUrl
        android.util.Log.d(TAG, "AnalyticsHelper config reloaded: mode=$adsMode, interval=$adIntervalMs ms, countdown=$webviewCountdownSeconds s")
    }

    /**
     * Interstitial with cooldown, video detection, and ad-free status.
     */
    fun showInterstitial(activity: Activity, onComplete: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) { onComplete(); return }

        // Check if ad-free period is active
        if (isAdFreeActive(activity)) {
            // Premium users are never shown an interstitial, and no cooldown is recorded.
            onComplete()
            return
        }

        // Check if video is currently playing (smart ad pacing)
        if (isVideoPlaying) {
            android.util.Log.d(TAG, "Skipping ad - video is currently playing")
            onComplete()
            return
        }

        // Reload config from SharedPreferences in case it changed
        reloadConfig(activity)

        // Check cooldown
        if (!cooldownPassed()) {
            // Uses the interval just reread from prefs; for example, a last ad 120_000 ms ago with
            // a 300_000 interval is skipped.
            android.util.Log.d(TAG, "Ad cooldown not passed, skipping. Last ad: $lastAdShowTime, interval: $adIntervalMs")
            onComplete()
            return
        }

        // Mode 0 = To'xtatish (Disable)
        if (adsMode == 0) {
            // Checked after the cooldown; a disabled mode skips the ad without marking it shown.
            onComplete()
            return
        }

        // Any other mode uses the WebView interstitial
        showWebViewInterstitial(activity, onComplete)
    }

    /**
     * Rewarded ads are disabled; always reports the ad as unavailable.
     */
    fun showRewarded(activity: Activity, onRewardGranted: () -> Unit, onAdNotAvailable: () -> Unit) {
        // The reward callback is never invoked.
        onAdNotAvailable() // Rewarded ads disabled
    }

    /**
     * Returns Long.MAX_VALUE while the server premium period is active, otherwise 0.
     */
    fun getAdFreeExpiryTime(context: Context): Long {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val expiry = prefs.getLong("server_premium_expiry", 0)
        // An expiry in the future gives Long.MAX_VALUE; a past or missing expiry, read as 0, gives
        // 0.
        return if (System.currentTimeMillis() < expiry) Long.MAX_VALUE else 0L
    }

    /**
     * Checks if ad-free period is currently active.
     */
    fun isAdFreeActive(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val expiry = prefs.getLong("server_premium_expiry", 0L)
        // A missing key reads as 0, so a user with no premium record is never ad-free.
        return System.currentTimeMillis() < expiry
    }
}
