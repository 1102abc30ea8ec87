/*
 * Static one-call wrappers around Android APIs that exist from API level 26 on (notification
 * channels, picture-in-picture parameters, startForegroundService) and around a few java.time
 * values, so callers must use them only on such devices. Channels are only built and configured
 * here; registering them with the system is left to the caller.
 */
package com.telsara.app.ui;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.util.Rational;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

// Wrappers for notification channel, picture-in-picture, foreground service and java.time calls
public abstract class SystemHelpers {
    /**
     * Importance 4 is NotificationManager.IMPORTANCE_HIGH; the fixed ids mean the same channel is
     * addressed on every call.
     */
    public static NotificationChannel createUpdatesChannel() {
        return new NotificationChannel("channel_updates", "App Updates", 4);
    }

    /**
     * Importance 3 is IMPORTANCE_DEFAULT, also used by the general and live events channels.
     */
    public static NotificationChannel createFcmDefaultChannel() {
        return new NotificationChannel("fcm_default_channel", "Channel human readable title", 3);
    }

    /**
     * Importance 2 is IMPORTANCE_LOW; only the visible name comes from the caller, while the id
     * stays download_channel.
     */
    public static NotificationChannel createDownloadChannel(String name) {
        return new NotificationChannel("download_channel", name, 2);
    }

    public static NotificationChannel createGeneralChannel() {
        return new NotificationChannel("channel_general", "General", 3);
    }

    public static NotificationChannel createLiveEventsChannel() {
        return new NotificationChannel("live_events_channel", "Live Events", 3);
    }

    public static NotificationChannel createMatchChannel() {
        return new NotificationChannel("match_notification_channel", "Match Notifications", 4);
    }

    /**
     * Description setters change the channel object passed in and return nothing.
     */
    public static void setGeneralDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("General notifications");
    }

    public static void setLiveEventsDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Notifications for live sports events");
    }

    public static void setUpdatesDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Important app update notifications");
    }

    public static Duration thirtyMinutes() {
        return Duration.ofMinutes(30L);
    }

    public static void setAspectRatio(PictureInPictureParams.Builder builder, Rational rational) {
        builder.setAspectRatio(rational);
    }

    /**
     * Returns a negative, zero or positive value as the duration is below, equal to or above zero.
     * Example: thirtyMinutes gives a positive result.
     */
    public static int compareToZero(Duration duration) {
        return duration.compareTo(Duration.ZERO);
    }

    public static Duration oneMillisecond() {
        return ChronoUnit.MILLIS.getDuration();
    }

    public static void disableBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    public static void enableVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(true);
    }

    /**
     * Both picture-in-picture helpers pass the params straight to
     * Activity.enterPictureInPictureMode and discard its boolean result.
     */
    public static void enterShortsPip(Activity shortsPlayerActivity, PictureInPictureParams pictureInPictureParams) {
        shortsPlayerActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public static void enterVodPip(Activity vodPlayerActivity, PictureInPictureParams pictureInPictureParams) {
        vodPlayerActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
