package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.telsara.app.security.NativeUtils;
import com.telsara.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Premium without a paid plan: the plans show, and a plan and support open Telegram. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    @Test
    public void unpaidStateShowsPlansThatOpenTelegram() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device has a Telegram app that opens tg: links.
        ComponentName telegram = new ComponentName("org.telegram.messenger", "org.telegram.ui.LaunchActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(telegram);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tg");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(telegram, filter);
        AppStart.settle(main);

        main.navigationView.getMenu().performIdentifierAction(20007, 0);
        AppStart.settle(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_non_premium).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_premium).getVisibility());

        main.findViewById(R.id.card_yearly_plan).performClick();
        AppStart.settle(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent plan = AppStart.settle(main);
        assertEquals(Intent.ACTION_VIEW, plan.getAction());
        String link = plan.getDataString();
        assertTrue(link, link.startsWith("tg://resolve?domain="));
        assertTrue(link, link.endsWith("&start=premium_yearly_" + NativeUtils.INSTANCE.getStableDeviceId(main)));

        main.findViewById(R.id.btn_open_telegram).performClick();
        Intent support = AppStart.settle(main);
        assertTrue(support.getDataString(), support.getDataString().startsWith("tg://resolve?domain="));
        assertFalse(support.getDataString(), support.getDataString().contains("start="));
    }
}
