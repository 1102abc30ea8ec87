// Stand-in for the Start.io (StartApp) ad SDK, which no package registry serves. It holds only
// the members the app calls; it never shows an ad and tells every listener "not available".
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.view.View;

public class Banner extends View {
    private BannerListener listener;

    public Banner(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    /** No ad can be had: the listener hears at once that none was received. */
    public void loadAd() {
        if (listener != null) {
            listener.onFailedToReceiveAd(this);
        }
    }
}
