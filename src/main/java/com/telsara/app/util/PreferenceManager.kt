/*
 * Reads and writes the DNS choice, the theme mode and the event-notification flag in one private
 * SharedPreferences file. Each getter returns a fixed or caller-given default when its key is
 * unset.
 */
package com.telsara.app.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Utility class to manage app-wide preferences.
 */
object PreferenceManager {
    private const val PREF_NAME = "telsara_prefs"
    private const val KEY_DNS_TYPE = "dns_type"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_EVENT_NOTIFICATIONS = "event_notifications_enabled"
    
    const val DNS_DEFAULT = "default"
    const val DNS_CLOUDFLARE = "cloudflare"
    const val DNS_GOOGLE = "google"
    const val DNS_OPENDNS = "opendns"

    /**
     * Using applicationContext means every caller, whether an Activity or a Service, reaches the
     * same file under PREF_NAME.
     */
    fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun getDnsType(context: Context): String {
        // getString may return null, so the elvis keeps the result non-null. Any stored string is
        // returned as it is, even one not among the DNS_ constants, because saveDnsType does not
        // check its input.
        return getPrefs(context).getString(KEY_DNS_TYPE, DNS_DEFAULT) ?: DNS_DEFAULT
    }

    fun saveDnsType(context: Context, dnsType: String) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        getPrefs(context).edit().putString(KEY_DNS_TYPE, dnsType).apply()
    }

    fun getSavedThemeMode(context: Context, defaultMode: Int): Int {
        return getPrefs(context).getInt(KEY_THEME_MODE, defaultMode)
    }

    fun saveThemeMode(context: Context, mode: Int) {
        getPrefs(context).edit().putInt(KEY_THEME_MODE, mode).apply()
    }

    fun isEventNotificationEnabled(context: Context): Boolean {
        // Notifications count as enabled until they are set otherwise.
        return getPrefs(context).getBoolean(KEY_EVENT_NOTIFICATIONS, true)
    }

    fun setEventNotificationEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_EVENT_NOTIFICATIONS, enabled).apply()
    }
}
