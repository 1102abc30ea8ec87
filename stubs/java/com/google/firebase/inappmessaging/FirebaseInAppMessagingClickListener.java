// Stand-in for Firebase In-App Messaging (com.google.firebase:firebase-inappmessaging), which the
// package registry here does not serve. It holds only the members the app calls; no campaign
// server can be reached, so no message is ever displayed and no click is ever reported.
package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

public interface FirebaseInAppMessagingClickListener {
    void messageClicked(InAppMessage inAppMessage, Action action);
}
