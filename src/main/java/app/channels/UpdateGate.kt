/*
 * Reads three flags from the update_state prefs. The first one that is true posts an
 * UpdateDialogTask on the UI thread with its own mode number and returns true. When no flag is
 * set, it returns false and shows nothing.
 */
package app.channels

import android.app.Activity
import android.content.Context

object UpdateGate {

    fun enforceUpdateGate(activity: Activity, officialDownloadUrl: String): Boolean {
        val context = activity.applicationContext
        // Order decides which dialog appears when several flags are set: blocked wins over
        // fake_detected, and both win over required_update.
        when {
            context.getSharedPreferences("update_state", Context.MODE_PRIVATE)
                .getBoolean("blocked", false) -> {
                activity.runOnUiThread(UpdateDialogTask(activity, officialDownloadUrl, 1))
                return true
            }
            context.getSharedPreferences("update_state", Context.MODE_PRIVATE)
                .getBoolean("fake_detected", false) -> {
                activity.runOnUiThread(UpdateDialogTask(activity, officialDownloadUrl, 0))
                return true
            }
            context.getSharedPreferences("update_state", Context.MODE_PRIVATE)
                .getBoolean("required_update", false) -> {
                activity.runOnUiThread(UpdateDialogTask(activity, officialDownloadUrl, 2))
                return true
            }
        }
        return false
    }
}
