package com.telsara.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.telsara.app.ui.checkSplash
import kotlinx.coroutines.launch

/**
 * The launcher. It asks for the app's language on the first start (the language step), loads the
 * remote config through checkSplash (ui/ConfigCheckCoroutines.kt), which shows the error card when the
 * config can't be had, and moves on once both are done: to the activation screen while activation
 * is required and no premium period runs, else to the main screen.
 */
class SplashActivity : AppCompatActivity() {

    var cachedActivationRequired = false
    var isPremiumExpiryReached = false
    var isConfigChecked = false
    var isSplashCompleted = false
    var currentLayoutResId = 0
    val handler = Handler(Looper.getMainLooper())

    val transitionToNextScreen = Runnable {
        if (!isFinishing) {
            val next = if (cachedActivationRequired && !isPremiumExpiryReached) {
                ActivationActivity::class.java
            } else {
                MainActivity::class.java
            }
            startActivity(Intent(this, next))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        currentLayoutResId = R.layout.activity_splash

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (prefs.contains(LANGUAGE_KEY)) {
            findViewById<View>(R.id.language_ui_container).visibility = View.GONE
            completeSplash()
        } else {
            val buttons = mapOf(
                R.id.btn_english to "en", R.id.btn_arabic to "ar", R.id.btn_french to "fr",
                R.id.btn_turkish to "tr", R.id.btn_portuguese to "pt", R.id.btn_spanish to "es"
            )
            for ((id, language) in buttons) {
                findViewById<View>(id).setOnClickListener {
                    prefs.edit().putString(LANGUAGE_KEY, language).apply()
                    findViewById<View>(R.id.language_ui_container).visibility = View.GONE
                    completeSplash()
                }
            }
        }
        lifecycleScope.launch { checkSplash() }
    }

    private fun completeSplash() {
        isSplashCompleted = true
        if (isConfigChecked) {
            handler.post(transitionToNextScreen)
        }
    }

    /** The error card's Offline button: the main screen with what was saved before. */
    fun startOfflineMode() {
        startActivity(Intent(this, MainActivity::class.java).putExtra("offline_mode", true))
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacks(transitionToNextScreen)
        super.onDestroy()
    }

    private companion object {
        const val LANGUAGE_KEY = "Locale.Helper.Selected.Language"
    }
}
