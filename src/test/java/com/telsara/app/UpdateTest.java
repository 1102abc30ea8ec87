package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telsara.app.ui.home.HomeFragment;
import com.telsara.stubs.StandInServer;
import com.telsara.stubs.UpdateApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The update check at start, against the update stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @After
    public void defaultData() {
        System.clearProperty("standin.update");
    }

    @Test
    public void noNewerVersionStartsNormally() throws Exception {
        MainActivity main = start();
        assertTrue(UpdateApi.requests().contains("/update"));
        assertNull(updateDialog(main));
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(HomeFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
    }

    @Test
    public void requiredUpdateCannotBeDismissedAndDownloads() throws Exception {
        File data = File.createTempFile("update", ".json");
        Files.writeString(data.toPath(), "{\"versionCode\":60,\"versionName\":\"4.1.0\",\"required\":true,"
                + "\"url\":\"https://live.stand-in.example/update/telsara-4.1.0.apk\",\"release_notes\":\"Faster start.\"}");
        System.setProperty("standin.update", data.getPath());
        MainActivity main = start();
        AlertDialog dialog = updateDialog(main);
        assertNotNull(dialog);
        assertEquals("v4.1.0\n\nFaster start.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Update button hands the stand-in's package to the system's download service.
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = -1;
        try (Cursor queued = downloads.query(new DownloadManager.Query())) {
            while (queued.moveToNext()) {
                id = queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
            }
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("https://live.stand-in.example/update/telsara-4.1.0.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/update_4.0.3.apk"));
        assertTrue(main.getSharedPreferences("update_state", 0).getBoolean("required_update", false));
    }

    private static MainActivity start() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        // The splash fetches the remote config, which names the live API.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_english).performClick();
        AppStart.settle(splash);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(main);
        return main;
    }

    /** The shown dialog titled as the update offer, or null. */
    private static AlertDialog updateDialog(Activity activity) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && title != null
                    && activity.getString(R.string.update_title).contentEquals(title.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
