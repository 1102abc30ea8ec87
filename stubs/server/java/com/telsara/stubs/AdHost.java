package com.telsara.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Stand-in for the ad network page that the config's webview_url names (the web interstitial that
 * AnalyticsHelper opens in WebViewInterstitialActivity), on ads.stand-in.example: /interstitial is
 * a plain page; other paths get 404. The config's ad and ad-blocker fields come from here too
 * (configFields): ads are off ("ads":0) unless the system property standin.ads is "on", which
 * turns on the web interstitial (mode 1, this page, a 5 s countdown, the 5 minute minimum
 * interval); the ad-blocker gate is on, with a short list of ad-blocker packages.
 */
public final class AdHost {
    public static final String HOST = "ads.stand-in.example";
    public static final String PAGE = "https://" + HOST + "/interstitial";
    /** The packages that the config's ad-blocker gate looks for. */
    public static final String[] BLOCKERS = {"org.adaway", "com.adguard.android"};

    private AdHost() {
    }

    static void answer(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/interstitial")) {
            StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                            + "<body style=\"background:#121212;color:#fff;font-family:sans-serif;text-align:center\">"
                            + "<h1>Stand-in ad</h1><p>An interstitial of the ad stand-in.</p></body></html>");
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    static String configFields() {
        String ads = "on".equals(System.getProperty("standin.ads"))
                ? "\"ads\":1,\"webview_url\":\"" + PAGE + "\",\"webview_countdown_seconds\":5,\"ad_interval_ms\":300000,"
                : "\"ads\":0,";
        return ads + "\"adblocker_protection_enabled\":true,\"adblocker_packages\":[\"" + String.join("\",\"", BLOCKERS) + "\"],";
    }
}
