package com.telsara.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.FrameLayout

/**
 * Ad manager for WebView interstitial ads, ad cooldowns and ad-free periods.
 *
 * Supports:
 * - 0 = No ads
 * - any other mode = WebView interstitial ad
 *
 * WebView ad configuration (from "app_prefs"):
 * - webview_ad_url: URL to load in ad
 * - webview_countdown_seconds: how long to show ad
 * - ads_mode: 0=off
 */
object AdsManager {

    private const val TAG = "AdsManager"
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    private const val AD_FREE_PERIOD_MS = 60L * 60L * 1000L
    private var webviewAdUrl = "https://www.effectivegatecpm.com/YOUR_ZONE_ID?key=YOUR_AD_KEY"
    private var webviewCountdownSeconds = 5
    private var adsMode = 4 // default to webview ad
    private var appContext: Context? = null
    private var pendingOnComplete: (() -> Unit)? = null
    private var adIntervalMs = 300000L // default 5 minutes
    @Volatile private var isVideoPlaying: Boolean = false
    @Volatile private var lastAdShowTime: Long = 0L

    // Request code for WebView ad activity
    const val REQ_WEBVIEW_AD = 9001

    fun initialize(context: Context) {
        appContext = context.applicationContext
        val prefs = context.applicationContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // A missing key yields 5, a nonzero mode, so the WebView ad is shown by default.
        adsMode = prefs.getInt("ads_mode", 5)
        adIntervalMs = prefs.getLong("ad_interval_ms", 300000L)
        // Restoring the last show time keeps the cooldown in force across process restarts.
        lastAdShowTime = prefs.getLong("last_ad_show_time", 0L)
        // Load WebView ad settings
        webviewAdUrl = prefs.getString("webview_ad_url", null) ?: webviewAdUrl
        webviewCountdownSeconds = prefs.getInt("webview_countdown_seconds", 5)
        Log.d(TAG, "AdsManager initialized with mode: $adsMode, interval: $adIntervalMs ms, countdown: $webviewCountdownSeconds s")
    }

    fun setVideoPlaying(playing: Boolean) {
        isVideoPlaying = playing
        Log.d(TAG, "Video playing state: $playing")
    }

    fun reloadConfig(context: Context) {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        adsMode = prefs.getInt("ads_mode", 5)
        adIntervalMs = prefs.getLong("ad_interval_ms", 300000L)
        // Reload WebView ad settings
        webviewCountdownSeconds = prefs.getInt("webview_countdown_seconds", 5)
        // A missing URL keeps the current value rather than clearing it.
        webviewAdUrl = prefs.getString("webview_ad_url", null) ?: webviewAdUrl
        Log.d(TAG, "AdsManager config reloaded: mode=$adsMode, interval=$adIntervalMs ms, countdown=$webviewCountdownSeconds s")
    }

    fun isAdFreeActive(context: Context): Boolean {
        val expiry = getAdFreeExpiryTime(context)
        val now = System.currentTimeMillis()
        // The default expiry of 0 is always in the past, so no ad-free window is active until one
        // is granted.
        return now < expiry
    }

    fun getAdFreeExpiryTime(context: Context): Long {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        return prefs.getLong("ad_free_expiry", 0L)
    }

    /** Grants a one-hour no-ads window from now. If already active, no-op. */
    fun grantAdFreePeriod(context: Context) {
        // A second grant during an active window does not extend it.
        if (isAdFreeActive(context)) return
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit()
            .putLong("ad_free_expiry", System.currentTimeMillis() + AD_FREE_PERIOD_MS)
            .apply()
    }

    private fun cooldownPassed(): Boolean {
        val now = System.currentTimeMillis()
        // With the 300000 ms default, an ad shown at time T allows the next one from T + 300000.
        return now - lastAdShowTime >= adIntervalMs
    }

    private fun markAdShown() {
        lastAdShowTime = System.currentTimeMillis()
        appContext?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)?.edit()?.putLong("last_ad_show_time", lastAdShowTime)?.apply()
    }

    fun loadInterstitial() { }
    fun loadRewarded() { }
    fun loadStartIoInterstitial() { }
    fun loadStartIoRewardedAd() { }
    fun loadBanner(activity: Activity, bannerContainer: FrameLayout) {
        bannerContainer.removeAllViews()
        bannerContainer.visibility = View.GONE
    }

    fun destroyBanner() { }
    fun onHostWindowFocusChanged(activity: Activity, hasFocus: Boolean) { }
    fun onHostKeyDown(activity: Activity, keyCode: Int): Boolean = false

    /**
     * Called from host activity [onActivityResult] for [REQ_WEBVIEW_AD].
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == REQ_WEBVIEW_AD) {
            // Runs for any result code, then clears so a repeated result does not run it twice.
            pendingOnComplete?.invoke()
            pendingOnComplete = null
        }
    }

    /**
     * Every path that shows no ad calls onComplete at once; only the ad path defers it until
     * onActivityResult.
     */
    fun showInterstitial(activity: Activity, onComplete: () -> Unit) {
        // Check if activity is still valid
        if (activity.isFinishing || activity.isDestroyed) {
            onComplete()
            return
        }
        // Check if user has ad-free period active
        if (isAdFreeActive(activity)) {
            onComplete()
            return
        }
        // Skip if video is playing
        if (isVideoPlaying) {
            Log.d(TAG, "Skipping ad - video is currently playing")
            onComplete()
            return
        }
        // Reloading before the cooldown check lets a changed interval apply at once; the stored
        // last show time is not reloaded here.
        reloadConfig(activity)
        
        // Check cooldown
        if (!cooldownPassed()) {
            Log.d(TAG, "Ad cooldown not passed, skipping. Last ad: $lastAdShowTime, interval: $adIntervalMs")
            onComplete()
            return
        }

        // Mode 0 disables ads; any other mode shows the WebView ad
        when (adsMode) {
            0 -> { onComplete() } // No ads
            else -> {
                showWebViewInterstitial(activity, onComplete)
            }
        }
    }
    /**
     * Show WebView interstitial ad in a separate activity.
     */
    private fun showWebViewInterstitial(activity: Activity, onComplete: () -> Unit) {
        // Check if activity is still valid
        if (activity.isFinishing || activity.isDestroyed) {
            onComplete()
            return
        }
        // Marking before launch starts the cooldown when the ad opens, whatever the result.
        markAdShown()
        // Only one callback is held, so a later launch replaces an earlier one still waiting.
        pendingOnComplete = onComplete
        
        // Launch WebView ad activity via startActivityForResult
        val intent = Intent(activity, WebViewInterstitialActivity::class.java).apply {
            putExtra("ad_url", webviewAdUrl)
            putExtra("countdown_seconds", webviewCountdownSeconds)
        }
        activity.startActivityForResult(intent, REQ_WEBVIEW_AD)
    }

    fun showRewarded(activity: Activity, onRewardGranted: () -> Unit, onAdNotAvailable: () -> Unit) {
        // Rewarded ads are not available.
        onAdNotAvailable()
    }
}
