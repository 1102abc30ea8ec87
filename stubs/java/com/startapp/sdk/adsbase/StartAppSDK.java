// Stand-in for the Start.io (StartApp) ad SDK, which no package registry serves. It holds only
// the members the app calls; it never shows an ad and tells every listener "not available".
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public interface InitCallback {
        void onInitComplete();
    }

    public static void setTestAdsEnabled(boolean enabled) {
    }

    public static InitParams initParams(Context context, String appId) {
        return new InitParams();
    }

    public static final class InitParams {
        private InitCallback callback;

        public InitParams setReturnAdsEnabled(boolean enabled) {
            return this;
        }

        public InitParams setCallback(InitCallback callback) {
            this.callback = callback;
            return this;
        }

        /** Initialising has nothing to reach; the callback hears at once that it is done. */
        public void init() {
            if (callback != null) {
                callback.onInitComplete();
            }
        }
    }
}
