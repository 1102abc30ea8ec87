package com.telsara.app.ui

import app.channels.AppUpdater
import app.channels.ConfigManager
import app.channels.NetworkHelper
import com.telsara.app.R

internal suspend fun com.telsara.app.ActivationActivity.checkActivation() {
    try {
        // The result and any Exception are discarded, so the caller gets no sign of failure.
        ConfigManager.runOnIo(this)
    } catch (e: Exception) {
        // Failures are ignored
    }
}

internal suspend fun com.telsara.app.SplashActivity.checkSplash() {
    val initialSuccess = ConfigManager.runOnIo(this@checkSplash)
    // The activity may have finished while config was loading; no UI is touched then.
    if (isFinishing || isDestroyed) return

    if (initialSuccess) {
        // Config loaded - proceed with splash logic
        if (ConfigManager.appStatus == "BLOCK") {
            AppUpdater.showFakeAppDialog(this@checkSplash, ConfigManager.appMessage)
        } else {
            // WARNING shows its dialog but the flow carries on.
            if (ConfigManager.appStatus == "WARNING") {
                AppUpdater.showWarningDialog(this@checkSplash, ConfigManager.appMessage)
            }

            val savedCodeRequired = getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)
                .getBoolean("cached_activation_required", false)
            cachedActivationRequired = savedCodeRequired

            // Restore premium expiry
            if (savedCodeRequired) {
                val savedExpiry = getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)
                    .getLong("server_premium_expiry", 0L)
                // True while the current time is before the saved expiry; with nothing saved the
                // default 0 gives false. When activation is not required, this is left unchanged.
                isPremiumExpiryReached = System.currentTimeMillis() < savedExpiry
            }

            // Both flags must be set before moving on; if the splash is not completed yet, nothing
            // transitions here.
            isConfigChecked = true
            if (isSplashCompleted) {
                handler.post { transitionToNextScreen.run() }
            }
        }
    } else {
        // Config check failed - show the error layout
        cachedActivationRequired = false
        val errorCode = ConfigManager.errorState

        // Set the Error layout as the primary screen
        if (currentLayoutResId != R.layout.activity_splash) {
            setContentView(R.layout.activity_splash)
            currentLayoutResId = R.layout.activity_splash
        }

        // Hide ALL splash elements to actively show ONLY the error card and buttons
        val commonMask = android.view.View.GONE
        findViewById<android.view.View>(R.id.splash_progress)?.visibility = commonMask
        findViewById<android.view.View>(R.id.language_ui_container)?.visibility = commonMask
        // Hide the horizontal divider line
        findViewById<android.view.View>(R.id.divider_line)?.visibility = commonMask
        // Hide the language buttons
        findViewById<android.view.View>(R.id.btn_english)?.visibility = commonMask
        findViewById<android.view.View>(R.id.btn_arabic)?.visibility = commonMask
        findViewById<android.view.View>(R.id.btn_french)?.visibility = commonMask
        findViewById<android.view.View>(R.id.btn_turkish)?.visibility = commonMask
        findViewById<android.view.View>(R.id.btn_portuguese)?.visibility = commonMask
        findViewById<android.view.View>(R.id.btn_spanish)?.visibility = commonMask
        // Hide the step label, language title and guide text
        findViewById<android.view.View>(R.id.tv_step_label)?.visibility = commonMask
        findViewById<android.view.View>(R.id.tv_select_lang)?.visibility = commonMask
        findViewById<android.view.View>(R.id.tv_lang_desc)?.visibility = commonMask
        
        NetworkHelper.showErrorState(this@checkSplash, findViewById(R.id.ll_error), errorCode)

        findViewById<android.view.View>(R.id.btn_retry)?.setOnClickListener {
            // Retry restarts the activity rather than calling the config load again here.
            recreate()
        }
        findViewById<android.view.View>(R.id.btn_offline)?.setOnClickListener {
            // Without an offline cache the button closes this activity and the ones below it in
            // the task.
            if (ConfigManager.hasOfflineCache()) {
                startOfflineMode()
            } else {
                finishAffinity()
            }
        }
        
        // Place initial focus on Retry for TV navigation
        findViewById<android.view.View>(R.id.btn_retry)?.post {
            findViewById<android.view.View>(R.id.btn_retry)?.requestFocus()
        }
    }
}
