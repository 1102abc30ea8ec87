package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.LivePlayerManager;
import com.telsara.app.util.AnalyticsHelper;
import com.telsara.app.util.WebViewInterstitialActivity;
import com.telsara.stubs.AdHost;
import com.telsara.stubs.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The web interstitial before a live channel, and the ad-blocker gate of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class AdsTest {
    @After
    public void adsOff() throws Exception {
        // The config says ads are off again, as for every other test.
        System.clearProperty("standin.ads");
        config();
    }

    @Test
    public void interstitialShowsBeforeAChannelUnlessOffPremiumOrWithinTheCooldown() throws Exception {
        config();
        // No player of an earlier test is playing (the rule skips ads while one plays).
        AnalyticsHelper.INSTANCE.setVideoPlaying(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Fragment live = AppStart.openNews(main);

        // Ads off in the config: the channel plays at once.
        assertNull(tap(main, live, "World Report"));
        assertEquals(stream(102), playing());

        System.setProperty("standin.ads", "on");
        config();
        // Premium (set here by the test; the config never reports it): no ad.
        main.getSharedPreferences("app_prefs", 0).edit()
                .putLong("server_premium_expiry", System.currentTimeMillis() + 60_000).commit();
        assertNull(tap(main, live, "Stand-in News 24"));
        assertEquals(stream(101), playing());

        main.getSharedPreferences("app_prefs", 0).edit().remove("server_premium_expiry").commit();
        Intent ad = tap(main, live, "World Report");
        assertEquals(WebViewInterstitialActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(stream(101), playing());
        ActivityController<WebViewInterstitialActivity> adController = Robolectric.buildActivity(WebViewInterstitialActivity.class, ad).setup();
        WebViewInterstitialActivity page = adController.get();
        assertEquals(AdHost.PAGE, shadowOf(page.getMainWebView()).getLastLoadedUrl());
        assertEquals("Close in 5s", page.getCountdownLabel().getText().toString());
        assertEquals(View.GONE, page.getCloseBtn().getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Close in 3s", page.getCountdownLabel().getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, page.getCloseBtn().getVisibility());
        page.getCloseBtn().performClick();
        assertTrue(page.isFinishing());
        shadowOf(main).receiveResult(ad, Activity.RESULT_OK, null);
        AppStart.settle(main);
        assertEquals(stream(102), playing());
        adController.destroy();

        // Within the cooldown: no ad.
        assertNull(tap(main, live, "Stand-in News 24"));
        assertEquals(stream(101), playing());
        controller.pause().stop().destroy();
    }

    @Test
    public void adBlockerGateShowsOnResumeAndItsButtonsOpenActivationOrExit() throws Exception {
        config();
        PackageInfo blocker = new PackageInfo();
        blocker.packageName = AdHost.BLOCKERS[0];
        blocker.applicationInfo = new ApplicationInfo();
        blocker.applicationInfo.packageName = blocker.packageName;
        blocker.applicationInfo.nonLocalizedLabel = "AdAway";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(blocker);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            // The gate's dialog (the main screen's Telegram invitation may show above it).
            Dialog gate = null;
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.findViewById(R.id.tv_adblocker_message) != null) {
                    gate = shown;
                }
            }
            assertTrue(gate.isShowing());
            assertEquals("An ad blocker was detected: AdAway (org.adaway). Please turn it off or upgrade to Premium to keep watching.",
                    ((TextView) gate.findViewById(R.id.tv_adblocker_message)).getText().toString());
            gate.findViewById(R.id.btn_upgrade_premium).performClick();
            Intent upgrade = AppStart.settle(main);
            assertEquals(ActivationActivity.class.getName(), upgrade.getComponent().getClassName());
            assertFalse(main.isFinishing());
            gate.findViewById(R.id.btn_exit_app).performClick();
            assertTrue(main.isFinishing());
            controller.pause().stop().destroy();
        } finally {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(blocker.packageName);
        }
    }

    /** The splash loads the config from the stand-in, as at every start. */
    private static void config() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().findViewById(R.id.btn_english).performClick();
        AppStart.settle(splash.get());
        splash.pause().stop().destroy();
    }

    /** Taps a channel; returns the activity it started (the ad), or null. */
    private static Intent tap(MainActivity main, Fragment live, String channel) throws Exception {
        row(live.requireView().findViewById(R.id.recycler_view_channels), channel).performClick();
        return AppStart.settle(main);
    }

    private static String stream(int id) {
        return "https://media.stand-in.example/live/" + id + "/index.m3u8";
    }

    private static String playing() {
        return LivePlayerManager.INSTANCE.getMainPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(firstText(list.getChildAt(i), text))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    private static String firstText(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString())) {
            return text;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (firstText(((ViewGroup) view).getChildAt(i), text) != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
