package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.telsara.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings: a parental PIN turned on there is asked for when search meets an adult query. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void parentalPinTurnedOnIsAskedForBySearch() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        main.navigationView.getMenu().performIdentifierAction(20006, 0);
        AppStart.settle(main);

        main.findViewById(R.id.setting_parental_control).performClick();
        AppStart.settle(main);
        Dialog setup = ShadowDialog.getLatestDialog();
        enter(setup, "12");
        assertEquals(main.getString(R.string.pin_invalid_length),
                ((TextView) setup.findViewById(R.id.tv_pin_error)).getText().toString());
        enter(setup, "1234");
        AppStart.settle(main);
        assertFalse(setup.isShowing());

        main.findViewById(R.id.btn_toolbar_search).performClick();
        AppStart.settle(main);
        ((SearchView) main.findViewById(R.id.search_view)).setQuery("xxx", true);
        AppStart.settle(main);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotSame(setup, ask);
        enter(ask, "0000");
        assertTrue(ask.isShowing());
        enter(ask, "1234");
        assertFalse(ask.isShowing());
    }

    private static void enter(Dialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.et_pin_code)).setText(pin);
        dialog.findViewById(R.id.btn_pin_submit).performClick();
    }
}
