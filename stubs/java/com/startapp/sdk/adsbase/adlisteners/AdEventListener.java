// Stand-in for the Start.io (StartApp) ad SDK, which no package registry serves. It holds only
// the members the app calls; it never shows an ad and tells every listener "not available".
package com.startapp.sdk.adsbase.adlisteners;

import com.startapp.sdk.adsbase.Ad;

public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
