/*
 * Shows a system notification for each incoming push message that carries a notification payload,
 * with its title and body, the default notification sound, and a tap that opens MainActivity. A
 * data-only message raises no notification here, and onNewToken keeps nothing.
 */
package com.telsara.app.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.ui.SystemHelpers

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
        }

        remoteMessage.notification?.let {
            val title = it.title
            val message = it.body
            
            val intent = Intent(this, MainActivity::class.java)
            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
            // activities above it are closed, instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 onward. FLAG_ONE_SHOT
            // lets the intent fire only once.
            val pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )

            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val builder = NotificationCompat.Builder(this, "fcm_default_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from Android 8.0 (API 26). Creating a channel that
            // already exists with the same id leaves it as it is, so doing this on every message
            // is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(SystemHelpers.createFcmDefaultChannel())
            }
            // The id is always 0, so a new notification replaces the one still showing rather than
            // adding another.
            notificationManager.notify(0, builder.build())
        }
    }
}
