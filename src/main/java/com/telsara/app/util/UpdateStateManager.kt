/*
 * Stores three restriction flags (blocked, fake detected, required update), with their messages
 * and URLs, in a private SharedPreferences file, and turns them into dialogs that cannot be
 * cancelled. The setters raise one flag and write its details. enforce reads the flags in a fixed
 * priority, shows at most one dialog and returns true so the caller can stop normal startup.
 * Dialogs are posted to the UI thread and skipped for a finishing or destroyed activity. Their
 * buttons either open a URL through ACTION_VIEW or end the task with finishAffinity. Only clear
 * lowers a flag.
 */
package com.telsara.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.telsara.app.R

object UpdateStateManager {

    /**
     * The blocked and fake states share the custom message and official URL keys, so whichever
     * setter runs last decides the text both dialogs show.
     */
    private const val PREFS            = "update_state"
    private const val KEY_BLOCKED      = "blocked"
    private const val KEY_FAKE_DETECTED = "fake_detected"
    private const val KEY_FAKE_REASON  = "fake_reason"
    private const val KEY_CUSTOM_MESSAGE = "custom_message"
    private const val KEY_OFFICIAL_URL = "official_url"
    private const val KEY_REQUIRED_UPDATE = "required_update"
    private const val KEY_UPDATE_URL = "update_url"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── Getters ───────────────────────────────────────────────────────

    fun isBlocked(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BLOCKED, false)

    fun isFakeDetected(context: Context): Boolean =
        prefs(context).getBoolean(KEY_FAKE_DETECTED, false)

    fun isRequiredUpdate(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REQUIRED_UPDATE, false)

    fun getCustomMessage(context: Context): String? =
        prefs(context).getString(KEY_CUSTOM_MESSAGE, null)

    fun getOfficialUrl(context: Context): String? =
        prefs(context).getString(KEY_OFFICIAL_URL, null)

    fun getUpdateUrl(context: Context): String? =
        prefs(context).getString(KEY_UPDATE_URL, null)

    fun getFakeReason(context: Context): String? =
        prefs(context).getString(KEY_FAKE_REASON, null)

    /** Returns true if the app is restricted from normal use. */
    fun enforce(activity: Activity, officialDownloadUrl: String): Boolean {
        // All reads go to the same named preferences file, so using the application context gives
        // the same values as the activity would.
        val context = activity.applicationContext
        // The order sets the priority. If both blocked and fake are set, only the blocked dialog
        // appears. true is returned as soon as the dialog is posted, even if the guard inside the
        // dialog later skips it.
        if (isBlocked(context)) {
            showBlockedDialog(activity, officialDownloadUrl)
            return true
        }
        if (isFakeDetected(context)) {
            showFakeDialog(activity, officialDownloadUrl)
            return true
        }
        if (isRequiredUpdate(context)) {
            showRequiredUpdateDialog(activity, officialDownloadUrl)
            return true
        }
        return false
    }

    // ── Setters ───────────────────────────────────────────────────────

    fun saveBlocked(context: Context, customMessage: String?, officialUrl: String) {
        // Passing a null customMessage to putString removes the stored message, so the dialog
        // falls back to its default text. apply writes to disk asynchronously.
        prefs(context).edit()
            .putBoolean(KEY_BLOCKED, true)
            .putString(KEY_CUSTOM_MESSAGE, customMessage)
            .putString(KEY_OFFICIAL_URL, officialUrl)
            .apply()
    }

    /**
     * reason is stored for getFakeReason; none of the dialogs here read it.
     */
    fun saveFakeDetected(context: Context, reason: String, customMessage: String?, officialUrl: String) {
        prefs(context).edit()
            .putBoolean(KEY_FAKE_DETECTED, true)
            .putString(KEY_FAKE_REASON, reason)
            .putString(KEY_CUSTOM_MESSAGE, customMessage)
            .putString(KEY_OFFICIAL_URL, officialUrl)
            .apply()
    }

    /**
     * The stored updateUrl takes precedence over the officialDownloadUrl that enforce receives.
     */
    fun saveRequiredUpdate(context: Context, updateUrl: String) {
        prefs(context).edit()
            .putBoolean(KEY_REQUIRED_UPDATE, true)
            .putString(KEY_UPDATE_URL, updateUrl)
            .apply()
    }

    /**
     * Removes every key, including all three flags and every message and URL; no setter can set a
     * flag back to false.
     */
    fun clear(context: Context) =
        prefs(context).edit().clear().apply()

    // ── Dialog helpers ────────────────────────────────────────────────

    private fun showBlockedDialog(activity: Activity, officialUrl: String) {
        // runOnUiThread runs the block at once on the UI thread, or posts it from any other
        // thread.
        activity.runOnUiThread {
            showBlockedAppAlert(activity, officialUrl)
        }
    }

    private fun showFakeDialog(activity: Activity, officialUrl: String) {
        activity.runOnUiThread {
            showUnauthorizedAppDialog(activity, officialUrl)
        }
    }

    private fun showRequiredUpdateDialog(activity: Activity, officialUrl: String) {
        activity.runOnUiThread {
            showRequiredUpdateAlert(activity, officialUrl)
        }
    }

    private fun showBlockedAppAlert(activity: Activity, officialUrl: String) {
        // The check happens after the post, so the activity may already be closing; in that case
        // no dialog is built.
        if (activity.isFinishing || activity.isDestroyed) return
        // For example, with no saved message and officialUrl "X", the body reads the default text
        // followed by "Visit: X".
        val message = getCustomMessage(activity)
            ?: "The app is temporarily unavailable.\n\nVisit: $officialUrl"

        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setTitle("🔒 App Unavailable")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Visit Website") { _, _ ->
                openBlockedVisitUrl(activity, officialUrl)
            }
            .setNegativeButton("Exit") { _, _ ->
                exitAfterBlockedDialog(activity)
            }
            .show()
    }

    private fun showUnauthorizedAppDialog(activity: Activity, officialUrl: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        val message = getCustomMessage(activity)
            ?: "This version of the app is not an official release.\n\nDownload from: $officialUrl"

        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setTitle("⚠️ Unauthorized App")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Download Official App") { _, _ ->
                openOfficialDownloadAndExit(activity, officialUrl)
            }
            .setNegativeButton("Exit") { _, _ ->
                exitAfterUnauthorizedDialog(activity)
            }
            .show()
    }

    private fun showRequiredUpdateAlert(activity: Activity, officialUrl: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        // If no update URL was saved, the button opens the officialUrl passed in from enforce.
        val updateUrl = getUpdateUrl(activity) ?: officialUrl
        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setTitle(activity.getString(R.string.update_title))
            .setMessage(activity.getString(R.string.update_message))
            .setCancelable(false)
            .setPositiveButton(activity.getString(R.string.update_action)) { _, _ ->
                openUpdateUrl(activity, updateUrl)
            }
            .setNegativeButton("Exit") { _, _ ->
                exitAfterRequiredUpdate(activity)
            }
            .show()
    }

    private fun openBlockedVisitUrl(activity: Activity, officialUrl: String) =
        openUrl(activity, officialUrl)

    /**
     * finishAffinity closes this activity and the ones below it in the task that share its
     * affinity.
     */
    private fun exitAfterBlockedDialog(activity: Activity) {
        activity.finishAffinity()
    }

    /**
     * finishAffinity runs even when opening the URL failed, because openUrl swallows its
     * exceptions.
     */
    private fun openOfficialDownloadAndExit(activity: Activity, officialUrl: String) {
        openUrl(activity, officialUrl)
        activity.finishAffinity()
    }

    private fun exitAfterUnauthorizedDialog(activity: Activity) {
        activity.finishAffinity()
    }

    private fun openUpdateUrl(activity: Activity, url: String) =
        openUrl(activity, url)

    private fun exitAfterRequiredUpdate(activity: Activity) {
        activity.finishAffinity()
    }

    private fun openUrl(activity: Activity, url: String) {
        // If no app can handle the URI, for example when no browser is installed, the exception is
        // ignored and the caller goes on as if the URL opened.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {}
    }
}
