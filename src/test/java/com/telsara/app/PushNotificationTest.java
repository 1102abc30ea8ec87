package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.telsara.app.service.MyFirebaseMessagingService;
import com.telsara.app.ui.home.HomeFragment;
import com.telsara.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** A push message handed to the messaging service posts a notification whose tap opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Test
    public void pushMessagePostsANotificationThatOpensTheMainScreen() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        // A message with a notification part, as Firebase Cloud Messaging hands it to the service.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New channels");
        message.putString("gcm.n.body", "Three sports channels were added.");
        ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        service.get().onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(0);
        assertNotNull("no notification", posted);
        assertEquals("New channels", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three sports channels were added.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
        service.destroy();

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        AppStart.settle(main.get());
        main.get().getSupportFragmentManager().executePendingTransactions();
        assertEquals(HomeFragment.class, main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
        main.pause().stop().destroy();
    }
}
