/*
 * Registers the live-events notification channel and posts event notifications that reopen
 * MainActivity. createNotificationChannel does its work only on Android 8.0 and later, where
 * channels exist. showEventNotification posts under CHANNEL_ID, so on those versions the channel
 * has to be registered before anything is posted.
 */
package com.telsara.app.util

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.telsara.app.MainActivity
import com.telsara.app.R

object NotificationHelper {
    const val CHANNEL_ID = "live_events_channel"
    /**
     * Every event notification reuses this id, so a new one replaces any that is still showing
     * instead of stacking.
     */
    const val NOTIFICATION_ID = 1001

    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = com.telsara.app.ui.SystemHelpers.createLiveEventsChannel()
            com.telsara.app.ui.SystemHelpers.setLiveEventsDescription(notificationChannel)
            
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    fun showEventNotification(context: Context, title: String, message: String) {
        // Posts nothing when PreferenceManager.isEventNotificationEnabled returns false.
        if (!PreferenceManager.isEventNotificationEnabled(context)) return

        // Intent to open MainActivity when notification is clicked
        val intent = Intent(context, MainActivity::class.java).apply {
            // Clearing the task starts MainActivity fresh with the open_fragment extra instead of
            // resuming the existing back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("open_fragment", "events")
        }
        // FLAG_IMMUTABLE is mandatory for apps targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(context)) {
            try {
                // A SecurityException is swallowed, so the caller carries on without a
                // notification instead of crashing.
                notify(NOTIFICATION_ID, builder.build())
            } catch (e: SecurityException) {
                // Notification permission not granted
            }
        }
    }
}
