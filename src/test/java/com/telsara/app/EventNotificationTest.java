package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.telsara.app.ui.EventsFragment;
import com.telsara.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The event check that the main screen enqueues: it posts the live matches, and the tap opens Events. */
@RunWith(RobolectricTestRunner.class)
public class EventNotificationTest {
    @Test
    public void eventCheckPostsLiveMatchesAndItsTapOpensEvents() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // What work-runtime's startup initializer does on a device (this manifest is not merged).
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification posted = null;
        for (int i = 0; i < 200 && (posted = notifications.getNotification(1001)) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertNotNull("no event notification", posted);
        assertEquals(app.getString(R.string.notif_live_events_title), posted.extras.getString(Notification.EXTRA_TITLE));
        // The two matches live now, in kickoff order.
        assertEquals("Highpeak vs Glenfield Town\nNorthbridge Rovers vs Eastvale Athletic",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppStart.settle(opened);
        opened.getSupportFragmentManager().executePendingTransactions();
        assertEquals(EventsFragment.class, opened.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
    }
}
