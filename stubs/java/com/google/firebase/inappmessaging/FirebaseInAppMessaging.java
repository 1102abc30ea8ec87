// Stand-in for Firebase In-App Messaging (com.google.firebase:firebase-inappmessaging), which the
// package registry here does not serve. It holds only the members the app calls; no campaign
// server can be reached, so no message is ever displayed and no click is ever reported.
package com.google.firebase.inappmessaging;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private final List<FirebaseInAppMessagingClickListener> clickListeners = new ArrayList<>();
    private boolean automaticDataCollectionEnabled;

    private FirebaseInAppMessaging() {
    }

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutomaticDataCollectionEnabled(boolean enabled) {
        automaticDataCollectionEnabled = enabled;
    }

    public boolean isAutomaticDataCollectionEnabled() {
        return automaticDataCollectionEnabled;
    }

    public void addClickListener(FirebaseInAppMessagingClickListener listener) {
        clickListeners.add(listener);
    }

    /** No campaign is known here, so an event triggers no message. */
    public void triggerEvent(String eventName) {
    }
}
