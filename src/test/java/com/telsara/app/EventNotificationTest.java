package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.telsara.app.ui.EventsFragment;
import com.telsara.app.worker.MatchNotificationWorker;
import com.telsara.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The event check and the match notification that the main screen enqueues: they post the live
 * and the coming matches, and the tap opens Events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventNotificationTest {
    @Test
    public void eventCheckPostsLiveMatchesAndItsTapOpensEvents() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager starts through the manifest's androidx.startup provider, as on a device.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.telsara.app.androidx-startup");
        RecordingNotificationManager.POSTED.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start schedules the event check and today's matches; both post under one id, so
        // each post is read as it was made.
        Notification posted = null;
        Notification upcoming = null;
        for (int i = 0; i < 200 && (posted == null || upcoming == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
            posted = posted(app.getString(R.string.notif_live_events_title));
            upcoming = posted(app.getString(R.string.notif_upcoming_matches_title));
        }
        assertNotNull("no event notification", posted);
        // The two matches live now, in kickoff order.
        assertEquals("Highpeak vs Glenfield Town\nNorthbridge Rovers vs Eastvale Athletic",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(WorkManager.getInstance(app).getWorkInfosByTag(MatchNotificationWorker.class.getName()).get().isEmpty());
        assertNotNull("no match notification", upcoming);
        // Today's two matches not started yet, in the page's order (Coastal Cup, then Premier League).
        assertEquals("Pinewood Athletic vs Stonebay Rangers\nHarbour Town vs Millbrook Wanderers",
                upcoming.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppStart.settle(opened);
        opened.getSupportFragmentManager().executePendingTransactions();
        assertEquals(EventsFragment.class, opened.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
    }

    private static Notification posted(String title) {
        return RecordingNotificationManager.POSTED.stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }
}
