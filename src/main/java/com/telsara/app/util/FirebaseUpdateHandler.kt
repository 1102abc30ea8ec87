/*
 * Connects Firebase In-App Messaging to the app so that tapping a message opens a URL in whatever
 * app handles it. register turns on automatic data collection, adds a click listener, and then
 * fires the "app_open" trigger event so campaigns tied to that event can appear. A click uses the
 * action's URL, or the fixed DOWNLOAD_URL when the action has none.
 */
package com.telsara.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener
import com.google.firebase.inappmessaging.model.Action
import com.google.firebase.inappmessaging.model.InAppMessage

object FirebaseUpdateHandler {
    private const val TAG = "FirebaseUpdateHandler"
    fun register(context: Context) {
        FirebaseInAppMessaging.getInstance().apply {
            setAutomaticDataCollectionEnabled(true)
            addClickListener(
                object : FirebaseInAppMessagingClickListener {
                    override fun messageClicked(inAppMessage: InAppMessage, action: Action) {
                        // A null or blank action URL falls back to DOWNLOAD_URL.
                        val url = action.actionUrl?.takeIf { it.isNotBlank() } ?: DOWNLOAD_URL
                        Log.d(TAG, "In-App Message clicked — opening: $url")
                        openUrl(context, url)
                    }
                }
            )
        }
        // The event is fired after the listener is added, so a message it shows already has the
        // click handling in place.
        FirebaseInAppMessaging.getInstance().triggerEvent("app_open")
        Log.d(TAG, "Firebase In-App Messaging handler registered")
    }

    private fun openUrl(context: Context, url: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context; if no app
            // can open the URL, the exception is swallowed and the tap does nothing.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        } catch (_: ActivityNotFoundException) { }
    }

    private const val DOWNLOAD_URL = "https://app-download.example"
}
