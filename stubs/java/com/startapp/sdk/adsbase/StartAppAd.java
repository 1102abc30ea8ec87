// Stand-in for the Start.io (StartApp) ad SDK, which no package registry serves. It holds only
// the members the app calls; it never shows an ad and tells every listener "not available".
package com.startapp.sdk.adsbase;

import android.content.Context;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC, VIDEO, REWARDED_VIDEO }

    public StartAppAd(Context context) {
        super(NOT_AVAILABLE);
    }

    public void loadAd(AdMode mode, AdEventListener listener) {
        loadAd(listener);
    }

    /** No ad is ever served: the listener is told the load failed. */
    public void loadAd(AdEventListener listener) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this);
        }
    }

    public void setVideoListener(VideoListener listener) {
    }

    /** Nothing is shown: the listener is told the ad was not displayed. */
    public boolean showAd(AdDisplayListener listener) {
        if (listener != null) {
            listener.adNotDisplayed(this);
        }
        return false;
    }
}
