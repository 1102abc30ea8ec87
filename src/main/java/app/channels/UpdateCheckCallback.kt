/*
 * Handles the server's update-check reply in a fixed order: fake flag, block, version-map
 * mismatch, blacklisted version code, then newer version, and the first matching case ends the
 * handler. Each case records its outcome in the "update_state" preferences before the silent
 * check. A silent check therefore still stores the state, while only a non-silent one shows a
 * dialog. The running build is taken as code 59 and name "4.0.3", compared directly in these
 * checks.
 */
package app.channels

import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.channels.AppUpdater.Companion.OFFICIAL_DOWNLOAD_URL
import com.telsara.app.R
import com.telsara.app.model.ApiResponse
import com.telsara.app.model.UpdateInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val TAG = "AppUpdater"

/**
 * showToast adds toasts for "no update" and HTTP errors; silent suppresses the dialogs but not the
 * preference writes.
 */
class UpdateCheckCallback(val updater: AppUpdater, val showToast: Boolean, val silent: Boolean) : Callback<ApiResponse<UpdateInfo>> {
        override fun onResponse(call: Call<ApiResponse<UpdateInfo>>, resp: Response<ApiResponse<UpdateInfo>>) {
            val currentActivity = updater.activity
            // Retrofit delivers this on Android's main thread; a finished activity cannot show
            // dialogs, so the reply is dropped without saving anything.
            if (currentActivity.isFinishing || currentActivity.isDestroyed) return
            val info = resp.body()
            if (resp.isSuccessful && info != null) {
                val update = info.data;
                
                // Check for fake detection
                if (update.isFakeDetected == true) {
                    Log.w(TAG, "Server flagged this build as fake. Reason: ${update.fakeDetectReason}")
                    // The server's reason is stored as given, defaulting to "SERVER_DETECTED", but
                    // the dialog below always uses SERVER_DETECTED.
                    val reason = update.fakeDetectReason ?: "SERVER_DETECTED"
                    
                    val message = update.blockedMessage
                    val officialUrl = OFFICIAL_DOWNLOAD_URL;
                    
                    currentActivity
                        .getSharedPreferences("update_state", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("fake_detected", true)
                        .putString("fake_reason", reason)
                        .putString("custom_message", message)
                        .putString("official_url", officialUrl)
                        .apply()

                    if (silent) return
                    
                    val blockReason = UpdateBlockReason.SERVER_DETECTED
                    AppUpdater.showUnauthorizedDialog(updater, blockReason, update.blockedMessage)
                    return
                }

                if (update.blocked == true) {
                    val message = update.blockedMessage;
                    val officialUrl = OFFICIAL_DOWNLOAD_URL;

                    currentActivity
                        .getSharedPreferences("update_state", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("blocked", true)
                        .putString("custom_message", message)
                        .putString("official_url", officialUrl)
                        .apply()

                    if (silent) return
                    // A null server message falls back to this text; the buttons pass codes 2 and
                    // 3 to the listener class that the unauthorized dialog uses with 0 and 1.
                    val msg = update.blockedMessage
                        ?: "The app is temporarily unavailable.\n\nPlease visit our website for more information:\n$OFFICIAL_DOWNLOAD_URL"
                    if (!currentActivity.isFinishing && !currentActivity.isDestroyed) {
                        AlertDialog.Builder(currentActivity, R.style.AlertDialogTheme)
                            .setTitle("🔒 App Unavailable")
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("Visit Website", UpdateDialogClickListener(updater, 2))
                            .setNegativeButton("Exit", UpdateDialogClickListener(updater, 3))
                            .show()
                    }
                    return
                }
                
                val versionMap = update.versionMap
                // A null or empty map skips this check. Otherwise the entry for "59" must equal
                // "4.0.3": a map {"58": "4.0.2"} yields null, logs "NOT IN MAP" and blocks with
                // VERSION_MISMATCH.
                if (!versionMap.isNullOrEmpty()) {
                    val serverName = update.versionMap?.get("59")
                    val isMatch = serverName == "4.0.3"
                    
                    if (!isMatch) {
                        val serverVal = update.versionMap?.get("59") ?: "NOT IN MAP"
                        val runningVal = "code=59 name=4.0.3"
                        Log.w(TAG, "Version mismatch! Running: $runningVal | Expected: $serverVal")
                        
                        val message = update.blockedMessage;
                        val officialUrl = OFFICIAL_DOWNLOAD_URL;
                        
                        currentActivity
                            .getSharedPreferences("update_state", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("fake_detected", true)
                            .putString("fake_reason", "VERSION_MISMATCH")
                            .putString("custom_message", message)
                            .putString("official_url", officialUrl)
                            .apply()

                        if (silent) return
                        AppUpdater.showUnauthorizedDialog(updater, UpdateBlockReason.VERSION_MISMATCH, update.blockedMessage)
                        return
                    }
                }

                val fakeCodes = update.fakeVersionCodes
                // Only a list containing 59 blocks; a null or empty list lets the flow go on to
                // the version comparison.
                if (fakeCodes != null && 59 in fakeCodes) {
                    Log.w(TAG, "versionCode 59 is blacklisted")
                    val message = update.blockedMessage;
                    val officialUrl = OFFICIAL_DOWNLOAD_URL;

                    currentActivity
                        .getSharedPreferences("update_state", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("fake_detected", true)
                        .putString("fake_reason", "BLACKLISTED_CODE")
                        .putString("custom_message", message)
                        .putString("official_url", officialUrl)
                        .apply()

                    if (silent) return
                    AppUpdater.showUnauthorizedDialog(updater, UpdateBlockReason.BLACKLISTED_CODE, update.blockedMessage)
                    return
                }

                // Only a strictly higher code counts as an update; an equal or lower one goes to
                // the else branch.
                if (update.versionCode > 59) {
                    // Store required update state
                    if (update.required) {
                        val urlStr = update.url.trim().replace("`", "").replace(" ", "%20")
                        currentActivity
                            .getSharedPreferences("update_state", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("required_update", true)
                            .putString("update_url", urlStr)
                            .apply()
                    } else {
                        // An optional update clears the whole file, including any earlier
                        // required_update, blocked or fake_detected keys.
                        currentActivity
                            .getSharedPreferences("update_state", Context.MODE_PRIVATE)
                            .edit()
                            .clear()
                            .apply()
                    }
                    
                    if (silent) return

                    val versionInfo = "v${update.versionName}"
                    // Blank release notes are dropped, leaving the message as just "v" plus the
                    // version name.
                    val notes = update.releaseNotes?.trim()?.takeIf { it.isNotEmpty() }
                    val message = buildString {
                        append(versionInfo)
                        if (notes != null) { append("\n\n").append(notes) }
                    }
                    val builder = AlertDialog.Builder(currentActivity, R.style.AlertDialogTheme)
                        .setTitle(currentActivity.getString(R.string.update_title))
                        .setMessage(message)
                        .setPositiveButton(currentActivity.getString(R.string.update_action)) { _, _ -> updater.startDownload(update.url) }
                        .setCancelable(!update.required)
                    if (!update.required) builder.setNegativeButton(currentActivity.getString(R.string.update_later), null)
                    val dialog = builder.create()
                    // The message TextView exists only once the dialog is shown, so scrolling for
                    // long notes is attached afterwards.
                    dialog.show()
                    // Enable scrolling in AlertDialog message
                    dialog.findViewById<TextView>(android.R.id.message)?.let { tv ->
                        tv.movementMethod = ScrollingMovementMethod.getInstance()
                    }
                } else {
                    // No update available OR already installed (versionCode == CURRENT)
                    // Clear any required update state since user is on latest version
                    currentActivity
                        .getSharedPreferences("update_state", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply()

                    // Being on the latest version also clears any stored blocked or fake_detected
                    // state; the toast appears only when showToast is set.
                    if (showToast) {
                        Toast.makeText(currentActivity, R.string.msg_no_update_available, Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // An HTTP error or empty body only logs and optionally toasts; stored state is
                // left as it was.
                Log.e(TAG, "Server check failed: ${resp.code()}")
                if (showToast) Toast.makeText(currentActivity, R.string.error_loading, Toast.LENGTH_SHORT).show()
            }
        }
        override fun onFailure(call: Call<ApiResponse<UpdateInfo>>, t: Throwable) {
            // A network failure is only logged, with no toast even when showToast is set.
            Log.e(TAG, "Server check network error", t)
        }
    }
