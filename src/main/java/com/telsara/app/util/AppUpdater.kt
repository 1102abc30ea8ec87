/*
 * Runs the app's update and build-authenticity check against the update server, then drives the
 * dialogs, the download and the install that follow. check asks UpdateStateManager whether a
 * stored result is enforced, and checkWithServer then queues an asynchronous request. Its callback
 * walks a fixed order of outcomes: fake flag, block, version-map mismatch, blacklisted code, newer
 * version, and finally no update. Each outcome is saved through UpdateStateManager and, unless
 * enforced locally, shown as a dialog. Accepting an update passes through checkInstallPermission
 * to downloadApk, whose main-thread poller hands the file to installApk, which installs only after
 * isSignedLikeThisApp accepts it; progressDialog and progressRunnable are the mutable state those
 * steps share.
 */
package com.telsara.app.util

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.telsara.app.R
import com.telsara.app.api.UpdateClient
import com.telsara.app.model.ApiResponse
import com.telsara.app.model.UpdateInfo

import java.io.File

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Bound to one Activity. Every dialog, intent, string lookup and lifecycle check uses it, so
 * dialogs and pending callbacks keep referring to it until they finish.
 */
class AppUpdater(private val activity: Activity) {

    companion object {
        /**
         * Fixed address opened by the fake, blocked and force-update dialogs, and stored with
         * every fake, blocked or mismatch state. Unlike update URLs sent by the server, it is
         * never passed through sanitizeUrl.
         */
        const val OFFICIAL_DOWNLOAD_URL = "https://official-app.example"
    }

    /**
     * Bound to the main looper, so poll runnables run on the UI thread and can touch
     * progressDialog without locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only between showProgressDialog and dismissProgressDialog; while it is null,
     * updateProgress does nothing.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Kept so stopProgressPolling can remove the pending self-reposting runnable; it is null when
     * no poll is scheduled.
     */
    private var progressRunnable: Runnable? = null
    /**
     * Returns true straight away below API 26, which has no per-app install grant. On newer levels
     * it returns true only once canRequestPackageInstalls is true. Otherwise it shows a dialog
     * leading to this package's unknown-sources settings and returns false, so the user must tap
     * update again after granting.
     */
    private fun checkInstallPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pm = activity.packageManager
            if (!pm.canRequestPackageInstalls()) {
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.update_permission_title))
                    .setMessage(activity.getString(R.string.update_permission_message))
                    .setPositiveButton(activity.getString(R.string.action_settings)) { _, _ ->
                        val intent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")
                        )
                        activity.startActivity(intent)
                    }
                    .setNegativeButton(activity.getString(R.string.action_cancel), null)
                    .show()
                return false
            }
        }
        return true
    }

    /**
     * Public entry point. Both branches reach checkWithServer; they differ only in whether
     * UpdateStateManager.enforce reports a stored result, which suppresses every dialog for the
     * server's answer while still letting the stored state be refreshed. showNoUpdateToast affects
     * only the error and no-update toasts.
     */
    fun check(showNoUpdateToast: Boolean = false) {
        // ── Locally stored state ────────────────────────────────────────────
        // If a previous result is enforced locally, the server is still
        // consulted, but no further dialog is shown for its answer.
        if (UpdateStateManager.enforce(activity, OFFICIAL_DOWNLOAD_URL)) {
            checkWithServer(showNoUpdateToast, enforcedLocally = true)
            return
        }
        checkWithServer(showNoUpdateToast, enforcedLocally = false)
    }

    /**
     * Why a build was flagged as not being an official release.
     */
    enum class FakeReason { SERVER_DETECTED, VERSION_MISMATCH, BLACKLISTED_CODE }

    /**
     * Sends the request asynchronously through Retrofit's enqueue. On Android, Retrofit delivers
     * callbacks on the main thread, which is why dialogs and toasts are built directly inside
     * them.
     */
    private fun checkWithServer(showNoUpdateToast: Boolean, enforcedLocally: Boolean = false) {
        val api = UpdateClient.getInstance()

        api.checkUpdate().enqueue(object : Callback<ApiResponse<UpdateInfo>> {
            override fun onResponse(
                call: Call<ApiResponse<UpdateInfo>>,
                response: Response<ApiResponse<UpdateInfo>>
            ) {
                // The response may arrive after the Activity is gone. Building dialogs or toasts
                // on it then would fail, so the callback ends without changing any state.
                if (activity.isFinishing || activity.isDestroyed) return
                val body = response.body()
                // An HTTP error or empty body leaves stored state untouched; the toast appears
                // only when the caller asked for feedback.
                if (!response.isSuccessful || body == null) {
                    Log.e("AppUpdater", "Server check failed: ${response.code()}")
                    if (showNoUpdateToast) {
                        Toast.makeText(activity, R.string.error_loading, Toast.LENGTH_SHORT).show()
                    }
                    return
                }

                val info = body.data

                // The domain is applied before any branch below, so it is updated even when the
                // build is then flagged or blocked.
                ConfigHelper.setMovieBoxDomain(info.movieBoxDomain)

                // ── Server signals fake ────────────────────────────────────
                if (info.isFakeDetected == true) {
                    Log.w("AppUpdater", "Server flagged this build as fake. Reason: ${info.fakeDetectReason}")
                    // The server's reason string is stored as given, falling back to the
                    // SERVER_DETECTED name. The dialog, however, always uses the SERVER_DETECTED
                    // enum whatever that string says.
                    UpdateStateManager.saveFakeDetected(
                        activity,
                        reason     = info.fakeDetectReason ?: "SERVER_DETECTED",
                        message    = info.blockedMessage,      // custom msg from server
                        downloadUrl = OFFICIAL_DOWNLOAD_URL
                    )
                    if (!enforcedLocally) showFakeAppDialog(FakeReason.SERVER_DETECTED, info.blockedMessage)
                    return
                }

                // ── Server-side block ──────────────────────────────────────
                if (info.blocked == true) {
                    // A block is stored with the server's message, and the check stops here, so a
                    // blocked build never reaches the version or update branches.
                    UpdateStateManager.saveBlocked(activity, info.blockedMessage, OFFICIAL_DOWNLOAD_URL)
                    if (!enforcedLocally) showBlockedDialog(info.blockedMessage)
                    return
                }

                // ── Version-mismatch client-side check ────────────────────
                // Compare this build's version code and name against the
                // versionMap the server sends.
                if (!info.versionMap.isNullOrEmpty() && isVersionMismatch(info)) {
                    // Read again only for the log line; null means the map has no entry for key
                    // "48". A missing or empty map skips this whole check, so a response without
                    // versionMap never triggers a mismatch.
                    val expected = info.versionMap?.get("48")
                    Log.w("AppUpdater", "Version mismatch! Running: code=48 name=3.5.2 | Expected: ${expected ?: "NOT IN MAP"}")
                    UpdateStateManager.saveFakeDetected(
                        activity,
                        reason      = "VERSION_MISMATCH",
                        message     = info.blockedMessage,
                        downloadUrl = OFFICIAL_DOWNLOAD_URL
                    )
                    if (!enforcedLocally) showFakeAppDialog(FakeReason.VERSION_MISMATCH, info.blockedMessage)
                    return
                }

                // ── versionCode blacklist ──────────────────────────────────
                // Server can push a list of versionCodes that should be blocked.
                val blacklist = info.fakeVersionCodes
                // A null list skips this check and an empty list never matches. For example,
                // fakeVersionCodes = [47, 48] flags the build, while [47] lets it through to the
                // update check.
                if (blacklist != null && blacklist.contains(48)) {
                    Log.w("AppUpdater", "versionCode 48 is blacklisted")
                    UpdateStateManager.saveFakeDetected(
                        activity,
                        reason      = "BLACKLISTED_CODE",
                        message     = info.blockedMessage,
                        downloadUrl = OFFICIAL_DOWNLOAD_URL
                    )
                    if (!enforcedLocally) showFakeAppDialog(FakeReason.BLACKLISTED_CODE, info.blockedMessage)
                    return
                }

                // ── Normal update check ────────────────────────────────────
                if (info.versionCode > 48) {
                    // Reached only when info.versionCode exceeds 48. A required update is stored
                    // with the sanitized URL; an optional one clears any stored state instead.
                    // Example: versionCode 49 with required = true saves the required state and,
                    // unless enforced locally, shows a dialog without a Later button.
                    if (info.required) {
                        UpdateStateManager.saveRequiredUpdate(activity, sanitizeUrl(info.url))
                    } else {
                        UpdateStateManager.clear(activity)
                    }
                    if (!enforcedLocally) showUpdateDialog(info)
                } else {
                    // No earlier branch fired and the server's code is not above 48, so any
                    // previously stored fake, block or required-update state is cleared.
                    UpdateStateManager.clear(activity)
                    if (showNoUpdateToast) {
                        Toast.makeText(activity, R.string.msg_no_update_available, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Network failures are only logged. No toast appears even when showNoUpdateToast is
            // set, and stored state is left as it was.
            override fun onFailure(call: Call<ApiResponse<UpdateInfo>>, t: Throwable) {
                Log.e("AppUpdater", "Server check network error", t)
            }
        })
    }


    /**
     * Compares the version code AND version name of this build
     * against the server-provided versionMap.
     */
    private fun isVersionMismatch(info: UpdateInfo): Boolean {
        // Looks up the expected name under the string key "48" and compares it with the fixed name
        // "3.5.2". Example: {"48": "3.5.2"} returns false, while {"48": "3.5.3"} or {"47":
        // "3.5.1"} returns true. The caller has already excluded a null or empty map, so a null
        // here means only that the key is missing.
        val versionMap = info.versionMap
        val expectedName = versionMap?.get("48")
        val actualName = "3.5.2"

        // If NO expected name is found for this current versionCode, it's invalid.
        if (expectedName == null) return true

        // If expected name doesn't match actual name, it's modified.
        if (expectedName != actualName) return true

        return false
    }

    /**
     * Tries to open the official address and then calls finishAffinity whatever happens. If no app
     * can handle the intent, the exception is swallowed and the app still closes.
     */
    private fun openOfficialSite() {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_DOWNLOAD_URL))
            )
        } catch (_: Exception) { }
        activity.finishAffinity()
    }

    /**
     * Server text, when present, replaces the built-in text for every reason; otherwise the when
     * picks one of three fixed messages. The when is exhaustive over FakeReason, so a new enum
     * value needs its own branch. The dialog cannot be cancelled, so its two buttons are the only
     * way out, and both close the app.
     */
    private fun showFakeAppDialog(reason: FakeReason, serverMessage: String? = null) {
        if (activity.isFinishing || activity.isDestroyed) return

        val bodyText = serverMessage ?: when (reason) {
            FakeReason.SERVER_DETECTED ->
                "This version of the app is not recognized as an official release.\n\n" +
                "It may have been tampered with or distributed without authorization.\n\n" +
                "Download the official app from:\n$OFFICIAL_DOWNLOAD_URL"
            FakeReason.VERSION_MISMATCH ->
                "This app version has been tampered with and is not recognized as an official release.\n\n" +
                "Download the genuine app from:\n$OFFICIAL_DOWNLOAD_URL"
            FakeReason.BLACKLISTED_CODE ->
                "This version of the app is no longer authorized.\n\n" +
                "Please download the latest official version from:\n$OFFICIAL_DOWNLOAD_URL"
        }

        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setTitle("⚠️ Unauthorized App")
            .setMessage(bodyText)
            .setCancelable(false)
            .setPositiveButton("Download Official App") { _, _ ->
                openOfficialSite()
            }
            .setNegativeButton("Exit") { _, _ ->
                activity.finishAffinity()
            }
            .show()
    }

    /**
     * Follows the pattern of showFakeAppDialog with a single fallback message: back and outside
     * taps are disabled, and both buttons end in finishAffinity.
     */
    private fun showBlockedDialog(serverMessage: String? = null) {
        if (activity.isFinishing || activity.isDestroyed) return

        val body = serverMessage ?: "The app is temporarily unavailable.\n\nPlease visit our website for more information:\n$OFFICIAL_DOWNLOAD_URL"

        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setTitle("🔒 App Unavailable")
            .setMessage(body)
            .setCancelable(false)
            .setPositiveButton("Visit Website") { _, _ ->
                openOfficialSite()
            }
            .setNegativeButton("Exit") { _, _ ->
                activity.finishAffinity()
            }
            .show()
    }

    /**
     * Cancelability and the Later button both follow info.required, so a required update leaves
     * only the update button. Each tap rechecks the install permission and downloads the sanitized
     * URL only when it is granted. Unlike the other dialogs, this one makes no lifecycle check of
     * its own.
     */
    private fun showUpdateDialog(info: UpdateInfo) {
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setTitle(activity.getString(R.string.update_title))
            .setMessage(activity.getString(R.string.update_message))
            .setPositiveButton(activity.getString(R.string.update_action)) { _, _ ->
                if (checkInstallPermission()) downloadApk(sanitizeUrl(info.url))
            }
            .setCancelable(!info.required)
        if (!info.required) {
            builder.setNegativeButton(activity.getString(R.string.update_later), null)
        }
        builder.show()
    }


    /**
     * Uses a fixed file name in the app-specific Downloads folder and deletes any earlier copy
     * first, so the file that installApk later checks comes from this download.
     */
    private fun downloadApk(url: String) {
        val fileName = "update_3.5.2.apk"
        val downloadsDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val outputFile = File(downloadsDir, fileName)

        if (outputFile.exists()) {
            outputFile.delete()
        }

        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(activity.getString(R.string.update_downloading_title))
            .setDescription(activity.getString(R.string.update_downloading_desc))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)
            .setMimeType("application/vnd.android.package-archive")

        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned id is the only handle the poller uses to find this download.
        val downloadId = dm.enqueue(request)

        // The dialog is created before polling starts, so the first poll already has a message to
        // update.
        showProgressDialog()
        startProgressPolling(dm, downloadId, outputFile)
    }

    /**
     * Starts at 0 percent and cannot be cancelled, so only the poller's success, failure or error
     * paths close it. The dialog is stored even when the Activity is finishing and it is never
     * shown; dismissProgressDialog handles that case.
     */
    private fun showProgressDialog() {
        progressDialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_downloading_title))
            .setMessage(activity.getString(R.string.update_progress, 0))
            .setCancelable(false)
            .create()

        if (!activity.isFinishing && !activity.isDestroyed) {
            progressDialog?.show()
        }
    }

    /**
     * Each pass reads the row for downloadId, updates the percentage and reposts itself every 800
     * ms. It stops when the status is successful or failed, the row is gone, an exception occurs
     * or the Activity is finishing.
     */
    private fun startProgressPolling(dm: DownloadManager, downloadId: Long, outputFile: File) {
        val runnable = object : Runnable {
            override fun run() {
                if (activity.isFinishing || activity.isDestroyed) {
                    stopProgressPolling()
                    return
                }
                try {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = dm.query(query)
                    // No row means the download entry no longer exists. The dialog closes without
                    // an error message, and nothing is reposted.
                    if (!cursor.moveToFirst()) {
                        cursor.close()
                        dismissProgressDialog()
                        return
                    }

                    val bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val bytesTotal = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    cursor.close()

                    // DownloadManager reports a total of -1 until the size is known, and until
                    // then the message keeps its last value. Example: 3,145,728 of 12,582,912
                    // bytes gives 25 percent. Multiplying before dividing, in Long, keeps integer
                    // division from rounding the result down to 0.
                    if (bytesTotal > 0) {
                        val progress = (bytesDownloaded * 100 / bytesTotal).toInt()
                        updateProgress(progress)
                    }

                    when (status) {
                        // UpdateStateManager.clear runs before installApk, so whatever it resets
                        // is reset even if the package is then rejected or the installer fails.
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            stopProgressPolling()
                            dismissProgressDialog()
                            UpdateStateManager.clear(activity)
                            installApk(outputFile)
                            return
                        }
                        DownloadManager.STATUS_FAILED -> {
                            stopProgressPolling()
                            dismissProgressDialog()
                            showDownloadError()
                            return
                        }
                    }
                    // Pending, running and paused statuses fall through to here and keep the poll
                    // going.
                    handler.postDelayed(this, 800)

                } catch (e: Exception) {
                    // Apart from the log, a query or column error ends polling silently, without
                    // an error dialog.
                    Log.e("AppUpdater", "Progress poll error", e)
                    stopProgressPolling()
                    dismissProgressDialog()
                }
            }
        }
        progressRunnable = runnable
        handler.post(runnable)
    }

    private fun updateProgress(percent: Int) {
        progressDialog?.setMessage(activity.getString(R.string.update_progress, percent))
    }

    /**
     * Can be called repeatedly: a null or hidden dialog is skipped, and exceptions thrown while
     * dismissing are ignored.
     */
    private fun dismissProgressDialog() {
        try {
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
        } catch (e: Exception) {
            // Ignore
        }
        progressDialog = null
    }


    /**
     * Removes only the pending post, so the pass currently running still finishes. This is why
     * every end path returns right after calling it.
     */
    private fun stopProgressPolling() {
        progressRunnable?.let { handler.removeCallbacks(it) }
        progressRunnable = null
    }

    private fun showDownloadError() {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setTitle(activity.getString(R.string.error_title))
            .setMessage(activity.getString(R.string.update_download_failed))
            .setPositiveButton(activity.getString(R.string.action_ok), null)
            .show()
    }

    /**
     * Trims surrounding whitespace, removes every backtick and encodes the remaining spaces; other
     * characters are left as they are. Example: " `files/a b.apk` " becomes "files/a%20b.apk".
     */
    private fun sanitizeUrl(url: String): String {
        var clean = url.trim().replace("`", "")
        clean = clean.replace(" ", "%20")
        return clean
    }



    /**
     * The file must exist and pass isSignedLikeThisApp before it reaches the system installer. A
     * failed signature check deletes the file and shows the download error dialog.
     */
    private fun installApk(file: File) {
        if (!file.exists()) {
            Toast.makeText(activity, R.string.update_file_missing, Toast.LENGTH_SHORT).show()
            return
        }
        if (!isSignedLikeThisApp(file)) {
            Log.e("AppUpdater", "Downloaded package does not match this app's package or signing certificate")
            file.delete()
            showDownloadError()
            return
        }
        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".provider" whose paths cover this Downloads folder. Otherwise getUriForFile throws
            // and the catch shows the install-error toast.
            val uri: Uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.provider", file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, and NEW_TASK starts it
                // in a task of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e("AppUpdater", "Install error", e)
            Toast.makeText(
                activity,
                activity.getString(R.string.update_install_error, e.message),
                Toast.LENGTH_LONG
            ).show()
        }
    }


    /**
     * Checks that the downloaded archive carries this app's package name and
     * is signed with this app's signing certificate (or a rotated successor).
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(file: File): Boolean {
        // On API 28 and up, the archive's certificates must include every current signer of the
        // installed app. For a single signer the archive's rotation history counts. Example:
        // installed {A} with archive history {A, B} passes, while installed {A} with archive {B}
        // fails.
        val pm = activity.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
                if (archive.packageName != activity.packageName) return false
                val archiveInfo = archive.signingInfo ?: return false
                val installedInfo = pm.getPackageInfo(activity.packageName, flags).signingInfo ?: return false
                val archiveCerts = if (archiveInfo.hasMultipleSigners()) {
                    archiveInfo.apkContentsSigners
                } else {
                    archiveInfo.signingCertificateHistory
                } ?: return false
                val installedCerts = installedInfo.apkContentsSigners ?: return false
                installedCerts.isNotEmpty() && archiveCerts.toSet().containsAll(installedCerts.toList())
            } else {
                // Below API 28, the two signature sets must be equal, so an extra or a missing
                // signer fails. Any exception, including a package that cannot be parsed, gives
                // false.
                val flags = PackageManager.GET_SIGNATURES
                val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
                if (archive.packageName != activity.packageName) return false
                val archiveSigs = archive.signatures ?: return false
                val installedSigs = pm.getPackageInfo(activity.packageName, flags).signatures ?: return false
                installedSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
            }
        } catch (e: Exception) {
            Log.e("AppUpdater", "Package verification error", e)
            false
        }
    }


    /**
     * Public, and not called by checkWithServer: shows a non-cancelable prompt naming the given
     * version, or "New". Its only button opens the official address and finishes just this
     * Activity, unlike the finishAffinity used elsewhere.
     */
    fun showForceUpdateDialog(version: String?) {
        if (activity.isFinishing || activity.isDestroyed) return

        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available)
            .setMessage(activity.getString(R.string.update_message_force, version ?: "New"))
            .setCancelable(false)
            .setPositiveButton(R.string.update_now) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_DOWNLOAD_URL))
                activity.startActivity(intent)
                activity.finish()
            }
            .show()
    }
}
