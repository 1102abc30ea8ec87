/*
 * Builds and posts the system notifications for each download's lifecycle: starting (as
 * WorkManager foreground info), progress, paused, failed and completed. Every variant starts from
 * the same base builder on the "downloads" channel and is posted under notificationId(contentId),
 * so each new state replaces the item's previous notification instead of adding another. Action
 * buttons are broadcast PendingIntents to DownloadActionReceiver that carry the content id under
 * "extra_content_id".
 */
package app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ForegroundInfo
import com.telsara.app.R
import com.telsara.app.download.DownloadActionReceiver

/**
 * Shared look for every download notification: low priority so updates stay quiet, progress
 * category, and a fixed accent colour.
 */
private fun createBaseBuilder(context: Context): NotificationCompat.Builder =
    NotificationCompat.Builder(context, "downloads")
        .setColor(0xFF6C4DFF.toInt())
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)

fun ensureChannel(context: Context) {
    // Notification channels exist only from Android O, so there is nothing to create on older
    // versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // The channel is created once. Later calls find it and leave its name, importance and any user
    // changes as they are.
    if (manager.getNotificationChannel("downloads") == null) {
        val channel = NotificationChannel(
            "downloads",
            "Downloads",
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = "Download progress and status" }
        manager.createNotificationChannel(channel)
    }
}

// Non-negative id derived from the content id, kept at 10000 or above.
fun notificationId(contentId: String): Int =
    (contentId.hashCode() and Int.MAX_VALUE).coerceAtLeast(10000)

/**
 * Tapping any download notification opens the app's launcher activity with "open_downloads" set,
 * or an empty Intent if the package has no launch intent. Request code 0 is shared by every
 * notification, so FLAG_UPDATE_CURRENT just refreshes the same PendingIntent.
 */
private fun createContentIntent(context: Context): PendingIntent {
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        putExtra("open_downloads", true)
    } ?: Intent()
    return PendingIntent.getActivity(
        context, 0, launchIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}

/**
 * Returns the starting notification wrapped for WorkManager, with an indeterminate bar and Pause
 * and Cancel actions. showProgressNotification later posts the same layout under the same id.
 */
fun createForegroundInfo(context: Context, contentId: String, title: String): ForegroundInfo {
    ensureChannel(context)
    val nId = notificationId(contentId)
    val qCancel = Intent(context, DownloadActionReceiver::class.java).apply {
        action = "com.telsara.app.action.DOWNLOAD_CANCEL"
        putExtra("extra_content_id", contentId)
    }
    // The request code includes nId because extras do not tell PendingIntents apart; without it,
    // two items' cancel intents would collapse into one, and FLAG_UPDATE_CURRENT would overwrite
    // the content id. The offsets are cancel nId, retry nId + 1, pause nId + 2 and resume nId + 3.
    val qCancelPi = PendingIntent.getBroadcast(context, nId, qCancel, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val qPause = Intent(context, DownloadActionReceiver::class.java).apply {
        action = "com.telsara.app.action.DOWNLOAD_PAUSE"
        putExtra("extra_content_id", contentId)
    }
    val qPausePi = PendingIntent.getBroadcast(context, nId + 2, qPause, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val notification = createBaseBuilder(context)
        .setContentTitle(title)
        .setContentText("Starting · 0%")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setProgress(100, 0, true)
        .setContentIntent(createContentIntent(context))
        .addAction(0, "Pause", qPausePi)
        .addAction(0, context.getString(R.string.action_cancel), qCancelPi)
        .build()
    // The foreground service type argument exists from Android Q, so data sync is passed there;
    // older versions use the two-argument form.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ForegroundInfo(nId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
        ForegroundInfo(nId, notification)
    }
}

/**
 * Replaces the item's ongoing notification with a dismissible failure notification whose Retry
 * button broadcasts the retry action.
 */
fun showFailedNotification(context: Context, contentId: String, title: String) {
    ensureChannel(context)
    val nId = notificationId(contentId)
    val retryIntent = Intent(context, DownloadActionReceiver::class.java).apply {
        action = "com.telsara.app.action.DOWNLOAD_RETRY"
        putExtra("extra_content_id", contentId)
    }
    val retryPi = PendingIntent.getBroadcast(context, nId + 1, retryIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val notification = createBaseBuilder(context)
        .setContentTitle(title)
        .setContentText(context.getString(R.string.download_notif_failed))
        .setSmallIcon(android.R.drawable.stat_notify_error)
        .setAutoCancel(true)
        .setOngoing(false)
        .setProgress(0, 0, false)
        .setContentIntent(createContentIntent(context))
        .addAction(0, context.getString(R.string.download_notif_retry), retryPi)
        .build()
    // notify can throw SecurityException when posting is not permitted; it is swallowed so the
    // download flow continues without a notification.
    try { NotificationManagerCompat.from(context).notify(nId, notification) } catch (_: SecurityException) {}
}

/**
 * The paused notification is neither ongoing nor auto-cancelled: the user can swipe it away, but
 * tapping it leaves it in place.
 */
fun showPausedNotification(context: Context, contentId: String, title: String) {
    ensureChannel(context)
    val nId = notificationId(contentId)
    val resumeIntent = Intent(context, DownloadActionReceiver::class.java).apply {
        action = "com.telsara.app.action.DOWNLOAD_RESUME"
        putExtra("extra_content_id", contentId)
    }
    val resumePi = PendingIntent.getBroadcast(context, nId + 3, resumeIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val cancelIntent = Intent(context, DownloadActionReceiver::class.java).apply {
        action = "com.telsara.app.action.DOWNLOAD_CANCEL"
        putExtra("extra_content_id", contentId)
    }
    val cancelPi = PendingIntent.getBroadcast(context, nId, cancelIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val notification = createBaseBuilder(context)
        .setContentTitle(title)
        .setContentText("Paused")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setAutoCancel(false)
        .setOngoing(false)
        .setProgress(0, 0, false)
        .setContentIntent(createContentIntent(context))
        .addAction(0, "Resume", resumePi)
        .addAction(0, context.getString(R.string.action_cancel), cancelPi)
        .build()
    try { NotificationManagerCompat.from(context).notify(nId, notification) } catch (_: SecurityException) {}
}

/**
 * This notification has no action buttons, and tapping it removes it. Posting under the item's id
 * replaces any progress or paused notification.
 */
fun showCompletedNotification(context: Context, contentId: String, title: String) {
    ensureChannel(context)
    val notification = createBaseBuilder(context)
        .setContentTitle(title)
        .setContentText(context.getString(R.string.download_notif_ready))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setAutoCancel(true)
        .setOngoing(false)
        .setProgress(0, 0, false)
        .setContentIntent(createContentIntent(context))
        .build()
    try { NotificationManagerCompat.from(context).notify(notificationId(contentId), notification) } catch (_: SecurityException) {}
}

/**
 * Does not create the channel itself; on Android O and later it relies on ensureChannel having
 * already run, for example through createForegroundInfo.
 */
fun showProgressNotification(context: Context, contentId: String, title: String, status: String, percent: Int) {
    val nId = notificationId(contentId)
    val cancelIntent = Intent(context, DownloadActionReceiver::class.java).apply {
        action = "com.telsara.app.action.DOWNLOAD_CANCEL"
        putExtra("extra_content_id", contentId)
    }
    val cancelPi = PendingIntent.getBroadcast(context, nId, cancelIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val pauseIntent = Intent(context, DownloadActionReceiver::class.java).apply {
        action = "com.telsara.app.action.DOWNLOAD_PAUSE"
        putExtra("extra_content_id", contentId)
    }
    val pausePi = PendingIntent.getBroadcast(context, nId + 2, pauseIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // The bar is clamped to 0..100, but the text shows percent as given. A percent of 0 gives an
    // indeterminate bar and "… · 0%"; 150 gives a full bar and "… · 150%".
    val notification = createBaseBuilder(context)
        .setContentTitle(title)
        .setContentText("$status · $percent%")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setProgress(100, percent.coerceIn(0, 100), percent <= 0)
        .setContentIntent(createContentIntent(context))
        .addAction(0, "Pause", pausePi)
        .addAction(0, context.getString(R.string.action_cancel), cancelPi)
        .build()
    try { NotificationManagerCompat.from(context).notify(nId, notification) } catch (_: SecurityException) {}
}
