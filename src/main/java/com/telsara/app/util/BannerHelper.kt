/*
 * Sets up a WebView supplied by the caller as a banner, using URL or markup from AppPrefs, and
 * hides it for premium users or when nothing is configured. Unlike AnalyticsHelper.loadBanner, it
 * neither creates nor keeps the WebView, sets a WebAdClient on it, and hides the view on any
 * exception. trackBannerLoaded writes the same flag as AnalyticsHelper.
 */
package com.telsara.app.util

import android.content.Context
import android.util.Log
import android.view.View
import android.webkit.WebView

object BannerHelper {
    fun loadBanner(webView: WebView?) {
        // A null view is ignored silently.
        if (webView == null) return
        try {
            val context = webView.context
            
            // Check Ad-Free status
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // Same premium check as AnalyticsHelper.isAdFreeActive.
            val expiry = prefs.getLong("server_premium_expiry", 0L)
            if (System.currentTimeMillis() < expiry) {
                webView.visibility = View.GONE
                return
            }

            val adsterscript = app.channels.AppPrefs.getUsername()
            val adsterURL = app.channels.AppPrefs.getPassword()

            // With no URL and no markup, the view is hidden.
            if ((adsterscript.isNullOrBlank() && adsterURL.isNullOrBlank())) {
                // No ads configured
                webView.visibility = View.GONE
                return
            }

            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            webView.webViewClient = app.channels.WebAdClient(webView, 0)

            // URL takes priority
            if (!adsterURL.isNullOrBlank()) {
                webView.loadUrl(adsterURL)
                webView.visibility = View.VISIBLE
            } else if (!adsterscript.isNullOrBlank()) {
                val html = """
                    <!DOCTYPE html>
                    <html>
                    <head>
                        <meta name="viewport" content="width=device-width, initial-scale=1.0">
                        <style>
                            body { margin: 0; padding: 0; overflow: hidden; background: transparent; }
                        </style>
                    </head>
                    <body>
                        $adsterscript
                    </body>
                    </html>
                """.trimIndent()
                // This branch runs only when adsterURL is blank, so the fixed https address is
                // always used as the base URL.
                webView.loadDataWithBaseURL(adsterURL.takeUnless { it.isNullOrBlank() } ?: "https://adstera.com", html, "text/html", "UTF-8", null)
                webView.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            Log.e("BannerHelper", "Exception configuring WebView banner: ${e.message}")
            // Nested so that a failure while hiding the view cannot escape this method.
            try { webView.visibility = View.GONE } catch (_: Exception) {}
        }
    }

    fun trackBannerLoaded(context: Context, loaded: Boolean) {
        // Builds the same file name and key as AnalyticsHelper, so both objects write one shared
        // flag.
        val prefsName = listOf("app", "prefs").joinToString("_")
        val keyBannerLoaded = listOf("banner", "loaded").joinToString("_")
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(keyBannerLoaded, loaded)
            .apply()
    }
}
