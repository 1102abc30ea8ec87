/*
 * Drives the in-app update and block flows around one Activity: the companion builds
 * non-cancelable dialogs for unauthorized or blocked builds and a dismissable warning, while an
 * instance downloads an update APK and hands it to the system installer. startDownload clears the
 * old file and sets up the notification channel. enqueueDownload then queues the download with
 * DownloadManager, shows progressDialog and posts a DownloadProgressPoller on the main-thread
 * handler; if queuing throws, it runs a DispatchRunnable on a daemon thread instead.
 * dismissProgressDialog and cancelProgressRunnable reset the shared progressDialog and
 * progressRunnable to null. installApk refuses any file whose package name or signers differ from
 * the installed app.
 */
package app.channels

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.telsara.app.R
import androidx.media3.common.util.DispatchRunnable
import com.telsara.app.ui.SystemHelpers
import java.io.File

private const val TAG = "AppUpdater"

/**
 * The dialog methods check the Activity's isFinishing and isDestroyed before showing anything.
 */
class AppUpdater(@JvmField val activity: Activity) {

    companion object {
        @JvmStatic
        val OFFICIAL_DOWNLOAD_URL: String
            get() = "https://download.example/"

        /** Show blocking dialog for fake/tampered/unauthorized builds. No dismiss, no skip. */
        fun showUnauthorizedDialog(
            updater: AppUpdater,
            blockReason: UpdateBlockReason,
            message: String?
        ) {
            // A finishing or destroyed activity cannot host a dialog, so nothing is shown and no
            // listener is created.
            if (updater.activity.isFinishing || updater.activity.isDestroyed) return
            // Any non-null message, even an empty one, replaces the per-reason text; only null
            // picks the default for blockReason.
            val msg = message ?: when (blockReason) {
                UpdateBlockReason.VERSION_MISMATCH ->
                    "This version of the app is not recognized as an official release.\n\nIt may have been tampered with or distributed without authorization.\n\nDownload the official app from:\n$OFFICIAL_DOWNLOAD_URL"
                UpdateBlockReason.BLACKLISTED_CODE ->
                    "This app version has been tampered with and is not recognized as an official release.\n\nDownload the genuine app from:\n$OFFICIAL_DOWNLOAD_URL"
                UpdateBlockReason.SERVER_DETECTED ->
                    "This version of the app is no longer authorized.\n\nPlease download the latest official version from:\n$OFFICIAL_DOWNLOAD_URL"
            }
            // setCancelable(false) keeps Back and outside taps from closing it, so one of the two
            // buttons must be pressed; the listeners get the updater with codes 0 and 1.
            AlertDialog.Builder(updater.activity, R.style.AlertDialogTheme)
                .setTitle("⚠️ Unauthorized App")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Download Official App", UpdateDialogClickListener(updater, 0))
                .setNegativeButton("Exit", UpdateDialogClickListener(updater, 1))
                .show()
        }

        /**
         * The config's BLOCK status: this build may not be used. No dismiss, no skip; the buttons
         * open the official download page or close the app. A server message replaces the text.
         */
        @JvmStatic
        fun showFakeAppDialog(activity: Activity, message: String? = null) {
            if (activity.isFinishing || activity.isDestroyed) return
            // Unlike showUnauthorizedDialog, a blank server message counts as absent here, so "
            // " falls back to the default text.
            val msg = message?.takeIf { it.isNotBlank() }
                ?: "This version of the app is not an official release.\n\nDownload the official app from:\n$OFFICIAL_DOWNLOAD_URL"
            AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle("⚠️ Unauthorized App")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Download Official App", AppUpdateDialogListener(activity, 0))
                .setNegativeButton("Exit", AppUpdateDialogListener(activity, 1))
                .show()
        }

        /** The config's WARNING status: the server's message, which the user can dismiss. */
        @JvmStatic
        fun showWarningDialog(activity: Activity, message: String?) {
            if (activity.isFinishing || activity.isDestroyed) return
            // With no server text there is nothing to warn about, so a null or blank message shows
            // no dialog.
            if (message.isNullOrBlank()) return
            AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle("⚠️ Warning")
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.action_ok), AppUpdateDismissListener())
                .show()
        }

        /** "Download Official App" of the BLOCK dialog: opens the official page and closes the app. */
        @JvmStatic
        fun onPrimaryAction(activity: Activity, dialog: DialogInterface, which: Int) {
            // startActivity throws when no app handles the VIEW intent; the error is dropped so
            // the app still closes below.
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_DOWNLOAD_URL)))
            } catch (_: Exception) {}
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity, so the user cannot go back into the blocked app.
            activity.finishAffinity()
        }

        /** "Exit" of the BLOCK dialog. */
        @JvmStatic
        fun onSecondaryAction(activity: Activity, dialog: DialogInterface, which: Int) {
            activity.finishAffinity()
        }

        /** "OK" of the WARNING dialog. */
        @JvmStatic
        fun onDismissed(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        @JvmStatic
        fun cancelProgressRunnable(updater: AppUpdater) {
            // Removes any pending post of the poller before dropping the reference, so a queued
            // poll cannot run afterwards; a second call sees null and does nothing.
            updater.progressRunnable?.let { updater.handler.removeCallbacks(it) }
            updater.progressRunnable = null
        }
    }

    /**
     * Set by showProgressDialog even when the activity is finishing; reset by
     * dismissProgressDialog.
     */
    @JvmField
    var progressDialog: AlertDialog? = null
    /**
     * Bound to the main looper so the poller's posts run on the UI thread.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only between a successful enqueue and cancelProgressRunnable.
     */
    var progressRunnable: DownloadProgressPoller? = null

    fun dismissProgressDialog() {
        // dismiss can throw once the window is gone; the error is ignored and the field is cleared
        // either way.
        try {
            progressDialog?.let { if (it.isShowing) it.dismiss() }
        } catch (_: Exception) {}
        progressDialog = null
    }

    fun startDownload(url: String) {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Same fixed name that enqueueDownload passes to setDestinationInExternalFilesDir, so this
        // is the path the download writes and installApk later reads.
        val apkFile = File(dir, "update_4.0.3.apk")
        if (apkFile.exists()) apkFile.delete()
        // Ensure notification channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from Android 8 on; re-creating an existing channel is
            // allowed, so this runs on every download.
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = SystemHelpers.createDownloadChannel(activity.getString(R.string.update_downloading_title))
            SystemHelpers.disableBadge(channel)
            nm.createNotificationChannel(channel)
        }
        // Detect Android TV
        var isTV = false
        try {
            val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE)
            isTV = uiModeManager is UiModeManager &&
                   uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        } catch (_: Exception) {}
        if (!isTV) {
            enqueueDownload(url, apkFile)
        } else {
            enqueueDownload(url, apkFile)
        }
    }

    fun enqueueDownload(url: String, apkFile: File) {
        // The app's external files dir needs no storage permission, and the MIME type marks the
        // file as an APK.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(activity.getString(R.string.update_downloading_title))
            .setDescription(activity.getString(R.string.update_downloading_desc))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "update_4.0.3.apk")
            .setMimeType("application/vnd.android.package-archive")
        
        try {
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = dm.enqueue(request)
            
            // The dialog is shown before the first poll is posted, so the poller has a dialog to
            // update.
            showProgressDialog()
            
            progressRunnable = DownloadProgressPoller(this, dm, id, apkFile)
            handler.post(progressRunnable!!)
        } catch (e: Exception) {
            Log.e(TAG, "DownloadManager enqueue failed", e)
            // The fallback also shows the progress dialog; its thread is a daemon so it does not
            // keep the process alive.
            showProgressDialog()
            Thread(DispatchRunnable(url, this, apkFile, 11)).apply { isDaemon = true }.start()
        }
    }

    fun installApk(apkFile: File) {
        if (!apkFile.exists()) {
            Toast.makeText(activity, R.string.update_file_missing, Toast.LENGTH_SHORT).show()
            return
        }
        // Example: an APK with this package name but another signing key fails here, is deleted,
        // and the user sees the generic download error instead of the installer.
        if (!isSignedLikeInstalledApp(apkFile)) {
            Log.e(TAG, "Downloaded package does not match the installed app's signature")
            apkFile.delete()
            showDownloadError()
            return
        }
        try {
            // getUriForFile throws IllegalArgumentException when no FileProvider with authority
            // "<package>.provider" covers the file; the catch below reports it.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", apkFile)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The installer reads the APK through this content URI, so it needs the temporary
                // read grant.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Install error", e)
            Toast.makeText(activity, activity.getString(R.string.update_install_error, e.message), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * True only when the archive parses, carries this app's package name and matches its signing
     * certificates; any exception gives false.
     */
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        val pm = activity.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
                if (archive.packageName != activity.packageName) return false
                val signers = archive.signingInfo?.apkContentsSigners ?: return false
                // Every content signer must be a certificate of the installed app; an empty array
                // is rejected rather than passing all() vacuously.
                signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(activity.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            } else {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNATURES) ?: return false
                if (archive.packageName != activity.packageName) return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val archiveSigs = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
                @Suppress("DEPRECATION")
                val installedSigs = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
                archiveSigs.isNotEmpty() && archiveSigs == installedSigs
            }
        } catch (e: Exception) {
            Log.e(TAG, "Signature check error", e)
            false
        }
    }

    /** Open the official website URL in a browser and close the app. */
    fun exitToWebsite() {
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_DOWNLOAD_URL))
            activity.startActivity(browserIntent)
        } catch (_: Exception) {}
        activity.finishAffinity()
    }

    fun showDownloadError() {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setTitle(activity.getString(R.string.error_title))
            .setMessage(activity.getString(R.string.update_download_failed))
            .setPositiveButton(activity.getString(R.string.action_ok), null)
            .show()
    }

    fun showProgressDialog() {
        // Builds a new dialog and overwrites progressDialog, starting its text at 0 through the
        // update_progress format.
        progressDialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_downloading_title))
            .setMessage(activity.getString(R.string.update_progress, 0))
            .setCancelable(false)
            .create()
        if (!activity.isFinishing && !activity.isDestroyed) {
            progressDialog?.show()
        }
    }
}
