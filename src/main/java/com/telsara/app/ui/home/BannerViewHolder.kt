/*
 * Holds a banner row's WebView and the flag HomeAdapter sets once that view has been given a page.
 */
package com.telsara.app.ui.home

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val webView: WebView = view.findViewById(R.id.banner_webview)
    var pageLoaded = false
}
