/*
 * Handles WebView callbacks for two kinds of owner, chosen by kind. With kind 0, owner is the
 * banner WebView itself: load success or failure goes to BannerHelper, and the view is hidden when
 * the main frame fails. With kind 1, owner is a WebViewInterstitialActivity. Its redirectCount and
 * lastLoadedUrl are shared state that stops a URL from reloading itself, and navigation on it is
 * filtered by scheme. Kind must match the owner's real type, because the casts throw
 * ClassCastException otherwise.
 */
package app.playlist

import android.content.Intent
import android.net.Uri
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
 * WebView client shared by banner ads (kind 0, owner is the banner WebView) and the
 * interstitial ad screen (kind 1, owner is the WebViewInterstitialActivity).
 */
class BannerWebViewClient(
 @JvmField val owner: KeyEvent.Callback, @JvmField val kind: Int
) : WebViewClient() {
 override fun onPageFinished(
  view: WebView?, url: String?
 ) {
  when (kind) {
   0 -> {
    super.onPageFinished(view, url)
    Log.d("BannerHelper", "Banner page finished loading: $url")
    // Success is reported only while the banner is not GONE, so a page that finishes after an
    // error has hidden the view does not count as loaded. A null view or context skips the report.
    view?.takeIf { it.visibility != View.GONE }?.context?.let { ctx -> BannerHelper.trackBannerLoaded(ctx, true) }
   }
   else -> {
    val activity = owner as WebViewInterstitialActivity
    // A finished page clears the repeat counter, so repeats counted in shouldOverrideUrlLoading
    // only add up across redirects that never finish a page.
    activity.redirectCount = 0
   }
  }
 }

 override fun onReceivedError(
  view: WebView?, request: WebResourceRequest?, error: WebResourceError?
 ) {
  when (kind) {
   0 -> {
    // A failed subresource, such as an image, leaves the banner shown. A null request does not
    // return here, so it hides the banner too.
    if (request?.isForMainFrame == false) return
    val adView = owner as WebView
    Log.w("BannerHelper", "Banner failed to load: ${error?.description}")
    adView.visibility = View.GONE
    BannerHelper.trackBannerLoaded(adView.context, false)
   }
   else -> {
    super.onReceivedError(view, request, error)
   }
  }
 }

 override fun onReceivedError(
  view: WebView?, errorCode: Int, description: String?, failingUrl: String?
 ) {
  when (kind) {
   0 -> {
    super.onReceivedError(view, errorCode, description, failingUrl)
    Log.w("BannerHelper", "Banner failed to load (legacy): $description")
    val adView = owner as WebView
    adView.visibility = View.GONE
    BannerHelper.trackBannerLoaded(adView.context, false)
   }
   else -> {
    Log.e("WebViewAd", "Error $errorCode: $description on $failingUrl")
   }
  }
 }

 override fun onReceivedSslError(
  view: WebView?, handler: SslErrorHandler?, error: SslError?
 ) {
  when (kind) {
   // On the interstitial, any certificate error cancels the load. Other kinds leave the decision
   // to the default handler.
   1 -> handler?.cancel()
   else -> super.onReceivedSslError(view, handler, error)
  }
 }

 override fun shouldOverrideUrlLoading(
  view: WebView, request: WebResourceRequest
 ): Boolean {
  when (kind) {
   1 -> {
    val url = request.url.toString()
    Log.d("WebViewAd", "Intercepted: $url")
    val activity = owner as WebViewInterstitialActivity
    // A repeat of the previous intercepted URL raises the counter. If MAX_REDIRECTS is 3, the
    // third repeat in a row returns true and resets the counter to 0, so the fourth starts
    // counting again.
    if (url == activity.lastLoadedUrl) {
     activity.redirectCount++
     if (activity.redirectCount >= activity.MAX_REDIRECTS) {
      Log.w("WebViewAd", "Loop detected, blocked: $url")
      activity.redirectCount = 0
      return true
     }
    } else {
     activity.redirectCount = 0
     activity.lastLoadedUrl = url
    }
    // true keeps the WebView from loading the URL itself
    var blocked = true
    when {
     url.startsWith("intent://") -> {
      try {
       val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
       intent.addCategory(Intent.CATEGORY_BROWSABLE)
       // Clearing component and selector and adding CATEGORY_BROWSABLE means the parsed intent
       // resolves only to activities that accept browsable links, not to a component named inside
       // the URL.
       intent.component = null
       intent.selector = null
       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
       activity.startActivity(intent)
      } catch (e: Exception) {
       Log.e("WebViewAd", "intent:// failed: $url", e)
      }
     }

     url.startsWith("market://") || url.startsWith("tel:") || url.startsWith("mailto:") -> {
      try {
       val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
       activity.startActivity(intent)
      } catch (e: Exception) {
       Log.e("WebViewAd", "Scheme failed: $url", e)
      }
     }

     url.startsWith("http://") || url.startsWith("https://") -> {
      // Only http and https reach the WebView. Every other scheme returns true whether or not an
      // app was launched.
      blocked = false
     }

     else -> {
      Log.w("WebViewAd", "Blocked unknown scheme: $url")
     }
    }
    return blocked
   }
   else -> return super.shouldOverrideUrlLoading(view, request)
  }
 }
}
