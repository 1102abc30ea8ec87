// Stand-in for Firebase In-App Messaging (com.google.firebase:firebase-inappmessaging), which the
// package registry here does not serve. It holds only the members the app calls; no campaign
// server can be reached, so no message is ever displayed and no click is ever reported.
package com.google.firebase.inappmessaging.model;

public class Action {
    private final String actionUrl;

    public Action(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
