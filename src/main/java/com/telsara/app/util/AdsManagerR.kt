/*
 * Runs all Start.io advertising for the app from one shared singleton: a one-time SDK setup,
 * banners placed into a given container, a video-first interstitial shown on some content
 * switches, and rewarded videos that unlock a content id for a fixed window. Until the SDK
 * callback in initialize sets isInitialized, the banner, interstitial and rewarded load methods
 * return without loading. A loaded ad is kept in interstitialAd or rewardedAd with a matching
 * loaded flag. Showing an ad clears them and asks for the next one, and a failed load or display
 * retries after 30 seconds on the main thread.
 */
package com.telsara.app.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.adlisteners.VideoListener

@Suppress("unused")
object AdsManagerR {

    private const val TAG = "AdsManagerR"

    private const val APP_ID         = "YOUR_STARTIO_APP_ID"

    private const val INTERSTITIAL_COOLDOWN_MS    = 5 * 60 * 1000L   // 5 minutes between interstitials

    /**
     * How long a content id stays unlocked after its reward is earned, 600,000 ms, read by
     * unlockWithRewarded, getRemainingUnlockMinutes and isContentUnlocked.
     */
    private const val REWARDED_CONTENT_COOLDOWN_MS = 10 * 60 * 1000L // 10 minutes unlock duration

    /**
     * Bound to the main looper, so the delayed 30-second reload retries always run on the UI
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var appContext: Context? = null
    private var interstitialAd: StartAppAd? = null
    private var rewardedAd: StartAppAd? = null
    /**
     * Stamped when an interstitial is displayed, not when it closes; 0 until then, so the cooldown
     * check passes at the first eligible switch.
     */
    @Volatile private var lastInterstitialTime: Long = 0L
    @Volatile private var isInterstitialLoaded = false
    @Volatile private var isRewardedLoaded = false
    @Volatile private var isInitialized = false

    // ── Frequency Capping Logic ───────────────────────────────────────────────

        @Volatile private var channelSwitchCount   = 0
        /**
         * Switch #3 is the first that can show an ad, then #6, #9 and so on, each only if the
         * cooldown has also passed.
         */
        private const val SWITCHES_PER_AD  = 3  // Show every 3rd switch
        private const val GRACE_SWITCHES   = 2  // Skip first 2 switches (grace period)

    // ── Call this on EVERY channel switch in your Activity ────────────────────
        fun onContentSwitch(activity: Activity, onComplete: () -> Unit) {
            // The counter is never reset, so the every-3rd rule counts across the whole process
            // lifetime.
            channelSwitchCount++
            Log.d(TAG, "Channel switch #$channelSwitchCount")

            val inGracePeriod   = channelSwitchCount <= GRACE_SWITCHES      // first 2 = grace
            val showThisSwitch  = channelSwitchCount % SWITCHES_PER_AD == 0  // every 3rd
            val cooldownPassed  = System.currentTimeMillis() - lastInterstitialTime >= INTERSTITIAL_COOLDOWN_MS

            // All three tests must pass; for example, switch #6 coming three minutes after the
            // last displayed ad is skipped as cooldown not met, and the next chance is #9.
            if (!inGracePeriod && showThisSwitch && cooldownPassed) {
                Log.d(TAG, "Showing interstitial on switch #$channelSwitchCount")
                showInterstitial(activity, onComplete)
            } else {
                // The reason names the first failing test in this order, so a grace-period switch
                // is never reported as a cooldown skip.
                val reason = when {
                    inGracePeriod  -> "grace period (${channelSwitchCount} of $GRACE_SWITCHES)"
                    !showThisSwitch -> "not every $SWITCHES_PER_AD switches"
                    else           -> "cooldown not met"
                }
                Log.d(TAG, "Skipping interstitial — $reason")
                // On a skip the callback runs at once, so the caller should continue its switch
                // inside onComplete in both branches.
                onComplete()
            }
        }


    fun initialize(context: Context, onInitSuccess: (() -> Unit)? = null) {
        // A repeat call after a successful setup only runs the callback; it does not set up the
        // SDK again.
        if (isInitialized) {
            onInitSuccess?.invoke()
            return
        }
        appContext = context.applicationContext

        // Start.io SDK initialization
        StartAppSDK.setTestAdsEnabled(true)
        // The callback is what marks the manager ready and starts the first interstitial and
        // rewarded preloads, so load calls made before it fires do nothing.
        StartAppSDK.initParams(context.applicationContext, APP_ID)
            .setReturnAdsEnabled(false)
            .setCallback {
                Log.d(TAG, "Start.io SDK Initialized")
                isInitialized = true
                loadInterstitial()
                loadRewarded()
                onInitSuccess?.invoke()
            }
            .init()
    }
    // ── Banner ────────────────────────────────────────────────────────────────

    fun loadBanner(activity: Activity, bannerContainer: FrameLayout) {
        // A banner asked for before setup finishes is dropped, not queued, so the caller must call
        // again later.
        if (!isInitialized) {
            Log.w(TAG, "Ads not initialized yet, skipping banner load")
            return
        }

        // Clear any previous banner
        bannerContainer.removeAllViews()

        val banner = Banner(activity as Context)
        banner.setBannerListener(object : BannerListener {
            override fun onReceiveAd(view: View) {
                Log.d(TAG, "Banner loaded")
                // Android refuses to add a view that already has a parent, so a banner already
                // attached is left where it is.
                if (view.parent == null) {
                    bannerContainer.addView(view)
                }
            }

            override fun onFailedToReceiveAd(view: View?) {
                Log.e(TAG, "Banner failed to load")
            }

            override fun onClick(view: View?) {}
            override fun onImpression(view: View?) {}
        })
        banner.loadAd()
    }

    // ── Interstitial ──────────────────────────────────────────────────────────

    fun loadInterstitial() {
        if (!isInitialized || appContext == null) return

        // A fresh ad object per load; it is stored in interstitialAd only once a load succeeds.
        val ad = StartAppAd(appContext!!)
        ad.loadAd(
            StartAppAd.AdMode.VIDEO,
            object : AdEventListener {
                override fun onReceiveAd(adResult: Ad) {
                    Log.d(TAG, "Interstitial (VIDEO) Loaded")
                    interstitialAd = ad
                    isInterstitialLoaded = true
                }

                // A failed video load falls back to any interstitial type; if that also fails, the
                // whole chain restarts from the video load after 30 seconds.
                override fun onFailedToReceiveAd(adResult: Ad?) {
                    Log.w(TAG, "VIDEO not available — falling back to any interstitial: ${adResult?.errorMessage}")
                    isInterstitialLoaded = false
                    loadInterstitialFallback()
                }
            }
        )
    }

    // Separate function to load ANY interstitial as a fallback
    private fun loadInterstitialFallback() {
        val context = appContext ?: return
        val ad = StartAppAd(context)
        ad.loadAd(object : AdEventListener {
            override fun onReceiveAd(adResult: Ad) {
                Log.d(TAG, "Interstitial (Fallback) Loaded")
                interstitialAd = ad
                isInterstitialLoaded = true
            }

            override fun onFailedToReceiveAd(adResult: Ad?) {
                Log.e(TAG, "Interstitial Fallback also failed: ${adResult?.errorMessage}")
                isInterstitialLoaded = false
                mainHandler.postDelayed({ loadInterstitial() }, 30_000L)
            }
        })
    }



    private fun showInterstitial(activity: Activity, onComplete: () -> Unit) {
        // When nothing is ready the caller is not held back: a load is started and onComplete runs
        // at once.
        if (!isInterstitialLoaded || interstitialAd == null) {
            Log.d(TAG, "Interstitial not ready, skipping")
            loadInterstitial()
            onComplete()
            return
        }

        interstitialAd?.showAd(object : AdDisplayListener {
            override fun adDisplayed(ad: Ad?) {
                Log.d(TAG, "Interstitial displayed")
                // The flag drops as soon as the ad is on screen, and the cooldown is timed from
                // this moment.
                isInterstitialLoaded = false
                lastInterstitialTime = System.currentTimeMillis()
            }

            // The caller resumes only after the user closes the ad, and the next interstitial
            // starts loading right after.
            override fun adHidden(ad: Ad?) {
                Log.d(TAG, "Interstitial closed")
                interstitialAd = null
                onComplete()
                loadInterstitial() // preload next
            }

            // Display failure still runs onComplete so the caller is never left waiting, and the
            // reload waits 30 seconds.
            override fun adNotDisplayed(ad: Ad?) {
                Log.e(TAG, "Interstitial failed to display: ${ad?.errorMessage}")
                isInterstitialLoaded = false
                interstitialAd = null
                onComplete()
                mainHandler.postDelayed({ loadInterstitial() }, 30_000L)
            }

            override fun adClicked(ad: Ad?) {}
        })
    }

    // ── Rewarded Video ────────────────────────────────────────────────────────

    // Rewarded ad unlock tracking: contentId → unlock timestamp
    private val rewardedContentUnlockTime = mutableMapOf<String, Long>()



    fun loadRewarded() {
        if (!isInitialized || appContext == null) return

        val ad = StartAppAd(appContext!!)
        ad.loadAd(
            StartAppAd.AdMode.REWARDED_VIDEO,
            object : AdEventListener {
                override fun onReceiveAd(adResult: Ad) {
                    Log.d(TAG, "Rewarded Loaded")
                    rewardedAd = ad
                    isRewardedLoaded = true
                }

                override fun onFailedToReceiveAd(adResult: Ad?) {
                    Log.e(TAG, "Rewarded Failed to Load: ${adResult?.errorMessage}")
                    isRewardedLoaded = false
                    mainHandler.postDelayed({ loadRewarded() }, 30_000L)
                }
            }
        )
    }

    fun unlockWithRewarded(
        activity: Activity,
        contentId: String,
        onUnlocked: () -> Unit,
        onFailed: () -> Unit
    ) {
        // Check if content is still unlocked (10 min window)
        val unlockTime = rewardedContentUnlockTime[contentId] ?: 0L
        // A content id with no entry counts as unlocked at time 0, so its elapsed time is far
        // beyond the window and it is treated as locked.
        val elapsed = System.currentTimeMillis() - unlockTime
        if (elapsed < REWARDED_CONTENT_COOLDOWN_MS) {
            // Minutes are floored and then 1 is added, so 4.5 minutes elapsed leaves 330,000 ms,
            // which reports 6 minutes.
            val remainingMin = ((REWARDED_CONTENT_COOLDOWN_MS - elapsed) / 60000).toInt() + 1
            Log.d(TAG, "Content $contentId still unlocked — $remainingMin min remaining")
            onUnlocked()
            return
        }

        // With no ad ready the request fails at once, and a load is started so a later attempt can
        // succeed.
        if (!isRewardedLoaded || rewardedAd == null) {
            Log.d(TAG, "Rewarded not ready")
            loadRewarded()
            onFailed()
            return
        }

        // Shared by both listeners: the video listener sets it when the reward is earned, and
        // adHidden reads it to decide between unlock and failure.
        var userEarnedReward = false

        // Registered before showAd so the reward callback is in place for this showing.
        rewardedAd?.setVideoListener(VideoListener {
            Log.d(TAG, "User earned reward for content: $contentId")
            userEarnedReward = true
        })

        rewardedAd?.showAd(object : AdDisplayListener {
            override fun adDisplayed(ad: Ad?) {
                Log.d(TAG, "Rewarded displayed")
                isRewardedLoaded = false
            }

            // The unlock is recorded only for an earned reward, and its window starts when the ad
            // closes, not when the reward was granted.
            override fun adHidden(ad: Ad?) {
                Log.d(TAG, "Rewarded closed — earned: $userEarnedReward")
                rewardedAd = null
                if (userEarnedReward) {
                    rewardedContentUnlockTime[contentId] = System.currentTimeMillis()
                    onUnlocked()
                } else {
                    onFailed()
                }
                loadRewarded()
            }

            override fun adNotDisplayed(ad: Ad?) {
                Log.e(TAG, "Rewarded failed to display: ${ad?.errorMessage}")
                isRewardedLoaded = false
                rewardedAd = null
                onFailed()
                mainHandler.postDelayed({ loadRewarded() }, 30_000L)
            }

            override fun adClicked(ad: Ad?) {}
        })
    }


    // Rewarded ad for the shared "default" content; onComplete runs whether or not it was earned
    fun showRewarded(activity: Activity, onComplete: () -> Unit) {
        // All callers share the "default" id, so after one earned reward every call within the
        // window runs onComplete without an ad; an unearned or failed ad also runs onComplete.
        unlockWithRewarded(activity, "default", onComplete, onComplete)
    }

    // Minutes left on a content unlock, 0 if it is locked
    fun getRemainingUnlockMinutes(contentId: String): Int  {
        val unlockTime = rewardedContentUnlockTime[contentId] ?: return 0
        val remaining = REWARDED_CONTENT_COOLDOWN_MS - (System.currentTimeMillis() - unlockTime)
        // Uses the same floor-plus-one rounding as unlockWithRewarded, so an unlock with exactly 5
        // minutes left reports 6.
        return if (remaining <= 0) 0 else ((remaining / 60000).toInt() + 1)
    }

    // Check if specific content is unlocked
    fun isContentUnlocked(contentId: String): Boolean {
        val unlockTime = rewardedContentUnlockTime[contentId] ?: return false
        // Uses the same window test as unlockWithRewarded, so this answer matches whether that
        // method would skip the ad.
        return System.currentTimeMillis() - unlockTime < REWARDED_CONTENT_COOLDOWN_MS
    }

}
