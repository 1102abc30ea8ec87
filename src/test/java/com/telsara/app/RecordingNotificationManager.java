package com.telsara.app;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Robolectric's notification manager that also keeps every notification posted, in order: a post
 * under an id already shown replaces it, as on a device, so a test that looks for one of two posts
 * sharing an id (the event check's and the match notification's) reads it here. Named in
 * robolectric.properties.
 */
@Implements(NotificationManager.class)
public class RecordingNotificationManager extends ShadowNotificationManager {
    static final List<Notification> POSTED = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
        POSTED.add(notification);
        super.notify(tag, id, notification);
    }
}
