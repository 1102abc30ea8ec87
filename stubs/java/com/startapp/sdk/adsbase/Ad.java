// Stand-in for the Start.io (StartApp) ad SDK, which no package registry serves. It holds only
// the members the app calls; it never shows an ad and tells every listener "not available".
package com.startapp.sdk.adsbase;

public class Ad {
    public static final String NOT_AVAILABLE = "not available";

    private final String errorMessage;

    public Ad(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
