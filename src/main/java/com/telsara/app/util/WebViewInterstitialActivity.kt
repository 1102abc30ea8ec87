package com.telsara.app.util

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import app.channels.InterstitialChromeClient
import app.channels.WebAdClient

/**
 * The full-screen WebView ad that AnalyticsHelper and AdsManager start for a result: it shows the
 * "ad_url" extra and a "Close in Ns" label counting down "countdown_seconds"; the close button
 * appears, and Back works, only once the countdown has ended. Popups load
 * in the same WebView (InterstitialChromeClient), and WebAdClient in interstitial mode guards
 * against redirect loops with redirectCount, lastLoadedUrl and MAX_REDIRECTS.
 */
class WebViewInterstitialActivity : Activity() {

    lateinit var mainWebView: WebView
    lateinit var countdownLabel: TextView
    lateinit var closeBtn: TextView

    /** Repeats of one URL before a page finishes; WebAdClient blocks the one that reaches the limit. */
    var redirectCount = 0
    var lastLoadedUrl: String? = null
    val MAX_REDIRECTS = 3

    /** Set by the countdown's end; until then Back is ignored. */
    var isAdCloseable = false

    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("ad_url").orEmpty()
        // Nothing to show: the caller's callback runs at once through onActivityResult.
        if (url.isBlank()) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val seconds = intent.getIntExtra("countdown_seconds", 5).coerceAtLeast(0)

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)

        mainWebView = WebView(this)
        mainWebView.settings.javaScriptEnabled = true
        mainWebView.settings.domStorageEnabled = true
        mainWebView.settings.setSupportMultipleWindows(true)
        mainWebView.webViewClient = WebAdClient(this, WebAdClient.MODE_INTERSTITIAL)
        mainWebView.webChromeClient = InterstitialChromeClient(this)
        root.addView(mainWebView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        val corner = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
        val pad = (12 * resources.displayMetrics.density).toInt()

        countdownLabel = TextView(this)
        countdownLabel.setTextColor(Color.WHITE)
        countdownLabel.setBackgroundColor(0x99000000.toInt())
        countdownLabel.setPadding(pad, pad / 2, pad, pad / 2)
        countdownLabel.text = "Close in ${seconds}s"
        root.addView(countdownLabel, corner)

        closeBtn = TextView(this)
        closeBtn.text = "Close ✕"
        closeBtn.setBackgroundColor(0x99000000.toInt())
        closeBtn.setPadding(pad, pad / 2, pad, pad / 2)
        closeBtn.isFocusable = true
        closeBtn.visibility = View.GONE
        closeBtn.setOnFocusChangeListener { v: View, hasFocus: Boolean -> applyFocusStyle(closeBtn, v, hasFocus) }
        applyFocusStyle(closeBtn, closeBtn, false)
        closeBtn.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
        root.addView(closeBtn, FrameLayout.LayoutParams(corner))

        setContentView(root)
        mainWebView.loadUrl(url)

        // The same steps as CountdownTimer's interstitial kind, which needs the VOD player to build.
        timer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                countdownLabel.text = "Close in ${(millisUntilFinished / 1000).toInt() + 1}s"
            }

            override fun onFinish() {
                isAdCloseable = true
                countdownLabel.visibility = View.GONE
                closeBtn.visibility = View.VISIBLE
                closeBtn.requestFocus()
            }
        }.start()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes the ad only once it may be closed.
        if (isAdCloseable) {
            setResult(RESULT_OK)
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        timer?.cancel()
        if (::mainWebView.isInitialized) mainWebView.destroy()
        super.onDestroy()
    }

    companion object {
        /** The close button on a TV: white and enlarged while focused, grey otherwise. */
        fun applyFocusStyle(label: TextView, v: View, hasFocus: Boolean) {
            label.setTextColor(if (hasFocus) Color.WHITE else Color.LTGRAY)
            val scale = if (hasFocus) 1.1f else 1.0f
            v.scaleX = scale
            v.scaleY = scale
        }
    }
}
