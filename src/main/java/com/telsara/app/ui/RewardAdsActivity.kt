package com.telsara.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.telsara.app.MainActivity
import com.telsara.app.R

class RewardAdsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the saved theme mode before the layout is inflated
        val themeMode = applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE)
                .getInt("theme_mode", AppCompatDelegate.getDefaultNightMode())
        // The mode is set only when it differs, because changing the default can recreate running
        // activities. A missing key reads as the current mode, so nothing changes.
        if (themeMode != AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.setDefaultNightMode(themeMode)
        }
        
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_ads)

        val btnWatchAd = findViewById<View>(R.id.btn_watch_ad)
        val btnCancel = findViewById<View>(R.id.btn_cancel)

        btnWatchAd.setOnClickListener {
            // Provide visual feedback
            btnWatchAd.alpha = 0.5f
            
            val intent = Intent(this@RewardAdsActivity, MainActivity::class.java)
            // The value 0 equals KeyEvent.ACTION_DOWN and is paired with the D-pad centre key code
            // below.
            intent.putExtra("android.intent.extra.KEY_EVENT_ACTION", 0)
            intent.putExtra("android.intent.extra.KEY_EVENT_CODE", android.view.KeyEvent.KEYCODE_DPAD_CENTER)
            startActivity(intent)
            // Finishing keeps this screen off the back stack once the main screen opens.
            finish()
        }

        btnCancel.setOnClickListener {
            finish()
        }

        // Give the watch button initial focus
        btnWatchAd.requestFocus()
    }
}
