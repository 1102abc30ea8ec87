package com.telsara.app;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.telsara.stubs.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings' theme: Dark chosen there is the main screen's theme when the app starts again. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    @Test
    public void darkThemeAppliesAfterRestart() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        main.findViewById(R.id.btn_toolbar_settings).performClick();
        AppStart.settle(main);
        main.findViewById(R.id.setting_theme).performClick();
        AppStart.settle(main);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, choices.getItemIdAtPosition(1));
        AppStart.settle(main);

        // The app starts again: the process' default mode is gone, the saved one is applied.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @After
    public void systemTheme() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
