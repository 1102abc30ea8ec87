// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which the
// package registry here does not serve. It holds only the members the app calls; no message
// arrives from any server: a message is handed to the service by the code or a test.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when a message arrives for this app. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the registration token changes. */
    public void onNewToken(String token) {
    }
}
