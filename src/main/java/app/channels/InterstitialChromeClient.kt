package app.channels

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.telsara.app.util.WebViewInterstitialActivity

class InterstitialChromeClient(private val activity: WebViewInterstitialActivity) : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Popups never open a new window. The requested page is routed through the transport into
        // the activity's main WebView, and returning true reports that a window was supplied.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.webView = activity.mainWebView
        resultMsg?.sendToTarget()
        return true  // We handled it; the new window loads in the main WebView
    }
}
