package app.channels

import android.net.http.SslError
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telsara.app.util.BannerHelper
import com.telsara.app.util.WebViewInterstitialActivity

/**
 * WebView client whose behaviour is selected at runtime by [mode].
 *
 * **mode** values:
 * - [MODE_BANNER]       (0) Banner ad — logs page loads, auto-hides on failure
 * - [MODE_INTERSTITIAL] (1) Full-screen interstitial — redirect loop detection, scheme handling
 *
 * **target** is the WebView host:
 * - [MODE_BANNER]       → the banner [WebView]
 * - [MODE_INTERSTITIAL] → [WebViewInterstitialActivity]
 */
class WebAdClient(
    private val target: KeyEvent.Callback,
    private val mode: Int
) : WebViewClient() {

    /**
     * In interstitial mode, a finished page resets redirectCount, so only repeats of one URL
     * before a page completes count toward the loop limit.
     */
    public override fun onPageFinished(view: WebView?, url: String?) {
        when (mode) {
            MODE_BANNER -> {
                super.onPageFinished(view, url)
                Log.d("BannerHelper", "Banner page finished loading: $url")
                val context = view?.context
                if (context != null && view.visibility != View.GONE) {
                    BannerHelper.trackBannerLoaded(context, true)
                }
            }
            else -> {
                (target as WebViewInterstitialActivity).redirectCount = 0
            }
        }
    }

    // ── API 23+ error callback ──
    public override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        when (mode) {
            MODE_BANNER -> {
                // Main-frame errors are forwarded by the default implementation to the legacy
                // overload, which hides and reports the banner; a failed subresource leaves a
                // working banner shown.
                super.onReceivedError(view, request, error)
            }
            else -> {
                // The default implementation forwards main-frame errors to the legacy overload
                // below, where they are logged.
                super.onReceivedError(view, request, error)
            }
        }
    }

    // ── SSL error callback ──
    public override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        when (mode) {
            MODE_INTERSTITIAL -> {
                // Reject pages whose certificate fails validation
                handler?.cancel()
            }
            else -> {
                super.onReceivedSslError(view, handler, error)
            }
        }
    }

    // ── API 24+ URL interceptor ──
    public override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Returning true stops the WebView from loading the URL; false lets it load.
        return when (mode) {
            MODE_INTERSTITIAL -> {
                val url = request.url.toString()
                Log.d("WebViewAd", "Intercepted: $url")

                val iActivity = target as WebViewInterstitialActivity  // safe: mode guarantees type

                // ── 1. Redirect loop detection ────────────────────────────────────
                if (url == iActivity.lastLoadedUrl) {
                    // The first request for a URL is recorded and not counted. Each repeat
                    // increments, and the repeat that reaches MAX_REDIRECTS is blocked.
                    iActivity.redirectCount++
                    if (iActivity.redirectCount >= iActivity.MAX_REDIRECTS) {
                        Log.w("WebViewAd", "Loop detected, blocked: $url")
                        // Starting over means the same URL can pass again until MAX_REDIRECTS more
                        // repeats.
                        iActivity.redirectCount = 0
                        // Stay on page — don't navigate to loop URL
                        return true
                    }
                } else {
                    // A different URL ends any loop, so counting restarts with it as the new
                    // reference.
                    iActivity.redirectCount = 0
                    iActivity.lastLoadedUrl  = url
                }

                // ── 2. Scheme handling ────────────────────────────────────────────
                when {
                    // intent:// — resolve and launch target app
                    url.startsWith("intent://") -> {
                        try {
                            // parseUri throws on a malformed intent URI; the catch below logs it
                            // and the URL is still consumed.
                            val intent = android.content.Intent.parseUri(
                                url, android.content.Intent.URI_INTENT_SCHEME
                            )
                            intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE)
                            // Clearing component and selector, with CATEGORY_BROWSABLE added
                            // above, means the page cannot name an explicit target. The intent
                            // resolves only to activities that accept browsable intents.
                            intent.component = null
                            intent.selector = null
                            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Throws ActivityNotFoundException when no app handles the intent; the
                            // catch keeps the ad page open.
                            iActivity.startActivity(intent)
                        } catch (e: Exception) {
                            Log.e("WebViewAd", "intent:// failed: $url", e)
                        }
                        true // Consumed
                    }
                    // Scheme-specific — hand off to an external app
                    url.startsWith("market://") ||
                    url.startsWith("tel:") ||
                    url.startsWith("mailto:") -> {
                        try {
                            val intent = android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse(url)
                            )
                            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            iActivity.startActivity(intent)
                        } catch (e: Exception) {
                            Log.e("WebViewAd", "Scheme failed: $url", e)
                        }
                        true // Consumed
                    }
                    // HTTP/HTTPS — allow pages to load
                    url.startsWith("http://") || url.startsWith("https://") -> {
                        false // Load inside the WebView
                    }
                    // Unknown scheme — block with log
                    else -> {
                        // Any other scheme, such as file: or javascript:, is neither loaded nor
                        // launched.
                        Log.w("WebViewAd", "Blocked unknown scheme: $url")
                        true
                    }
                }
            }
            else -> {
                super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    // ── legacy deprecated error callback ──
    @Suppress("DEPRECATION")
    public override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        when (mode) {
            MODE_BANNER -> {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.w("BannerHelper", "Banner failed to load (legacy): $description")
                val bannerWebView = target as WebView  // safe: mode guarantees type
                bannerWebView.visibility = View.GONE
                BannerHelper.trackBannerLoaded(bannerWebView.context, false)
            }
            else -> {
                Log.e("WebViewAd", "Error $errorCode: $description on $failingUrl")
            }
        }
    }

    companion object {
        /** Banner ad client. */
        const val MODE_BANNER = 0
        /** Full-screen interstitial client. */
        const val MODE_INTERSTITIAL = 1
    }
}
