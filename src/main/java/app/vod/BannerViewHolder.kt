package app.vod

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

/**
 * The banner card of MoviesAdapter (item_home_banner). bannerLoaded is set once the banner starts
 * loading, so a rebind leaves the WebView alone.
 */
class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val bannerWebView: WebView? = view.findViewById(R.id.banner_webview)
    var bannerLoaded = false
}
