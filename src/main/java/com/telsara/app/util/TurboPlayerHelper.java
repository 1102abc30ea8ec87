/*
 * Serves as the player-facing wrapper around the shared TurboProxyManager. Non-turbo URLs pass
 * through unchanged, and turbo URLs are turned into a localhost manifest URL. The original URL of
 * the last successful resolve is remembered so that releaseCurrentSession can close its proxy
 * session later.
 */
package com.telsara.app.util;

import common.RecoveryCallbackPair;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class TurboPlayerHelper {

    private static final String TAG = "TurboPlayerHelper";
    private static final String TURBO_SCHEME = "turbo://";

    private final TurboProxyManager proxyManager;
    private final Context context;
    /**
     * Holds the original URL from the last successful resolveStreamUrl, or null. It is cleared
     * when that same URL is closed or released.
     */
    private volatile String lastTurboStreamUrl = null;

    public TurboPlayerHelper(Context context) {
        // Only the application context is kept, so the helper holds no reference to a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.proxyManager = TurboProxyManager.getInstance(context);
    }

    private String extractTurboStreamId(String streamUrl) {
        if (streamUrl == null) {
            return null;
        } else if (streamUrl.startsWith(TURBO_SCHEME)) {
            return streamUrl.substring(TURBO_SCHEME.length());
        }
        return null;
    }

    public static boolean isTurboUrl(String url) {
        return url != null && (url.startsWith(TURBO_SCHEME) || url.contains("me_url=turbo://"));
    }

    public void closeSession(String streamUrl) {
        proxyManager.closeSession(streamUrl);
        // The remembered URL is cleared only on an exact string match, so closing a different
        // stream leaves it in place.
        if (streamUrl != null && streamUrl.equals(lastTurboStreamUrl)) {
            lastTurboStreamUrl = null;
        }
    }

    public TurboProxyManager getProxyManager() {
        return proxyManager;
    }

    public void release() {
        releaseCurrentSession();
    }

    public void releaseCurrentSession() {
        // Reads the volatile field once, so the null check and the close both use the same value.
        String turboUrl = lastTurboStreamUrl;
        if (turboUrl != null) {
            Log.d(TAG, "Releasing current turbo session: " + turboUrl);
            proxyManager.closeSession(turboUrl);
            lastTurboStreamUrl = null;
        }
    }

    public String resolveStreamUrl(String originalUrl) {
        if (originalUrl == null) {
            return null;
        }
        if (!isTurboUrl(originalUrl)) {
            return originalUrl;
        }

        try {
            Log.d(TAG, "Resolving turbo URL: " + originalUrl);
            String proxyUrl = proxyManager.resolveTurboUrl(originalUrl);
            // Set only after resolveTurboUrl returns, so a failed resolve keeps the previous
            // value.
            lastTurboStreamUrl = originalUrl;
            Log.d(TAG, "Resolved to: " + proxyUrl);
            return proxyUrl;
        } catch (IOException e) {
            Log.e(TAG, "Failed to resolve turbo URL: " + e.getMessage());
            // Errors are logged and turned into null rather than thrown, so callers must treat
            // null as "cannot play".
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error resolving turbo URL", e);
            return null;
        }
    }

    public void setRecoveryCallback(String streamUrl, Runnable primaryCallback, Runnable fallbackCallback) {
        // Non-turbo URLs are ignored, because the proxy only tracks turbo streams.
        if (streamUrl == null || !isTurboUrl(streamUrl)) {
            return;
        }

        proxyManager.setRecoveryCallback(streamUrl, new RecoveryCallbackPair(primaryCallback, fallbackCallback));
    }
}
