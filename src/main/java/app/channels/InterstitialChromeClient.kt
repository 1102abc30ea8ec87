package app.channels

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telsara.app.util.WebViewInterstitialActivity

class InterstitialChromeClient(private val activity: WebViewInterstitialActivity) : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Popups never open a new window. A blank WebView is handed to the transport and its first
        // request is routed into the activity's main WebView; returning true reports that a window was supplied.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        val popup = WebView(activity)
        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                activity.mainWebView?.loadUrl(request.url.toString())
                view.post { view.destroy() }
                return true
            }
        }
        transport?.webView = popup
        resultMsg?.sendToTarget()
        return true  // We handled it; the new window loads in the main WebView
    }
}
