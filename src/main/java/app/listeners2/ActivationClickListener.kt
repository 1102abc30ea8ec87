/*
 * Handles two buttons on ActivationActivity, chosen by mode. Mode 0 sends the typed code for
 * verification, and ActivationCallback receives the activity and the code to handle the reply. Any
 * other mode opens a chat channel link in an external viewer.
 */
package app.listeners2

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import app.channels.ConfigManager
import app.live.CacheHolders
import app.data.download.ActivationCallback
import com.telsara.app.ActivationActivity
import com.telsara.app.api.ApiService
import com.telsara.app.security.NativeUtils

class ActivationClickListener(
    private val activity: ActivationActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val code = activity.etCode.text.toString().trim()
                // Input that is blank after trimming shows a toast, sends no request and leaves
                // the loading state untouched.
                if (code.isNotEmpty()) {
                    activity.setLoading(true)
                    activity.tvError.visibility = View.GONE
                    // If the device id lookup throws or returns null, an empty id is sent, so
                    // verification still goes ahead.
                    val deviceId = try { NativeUtils.getStableDeviceId(activity).orEmpty() } catch (_: Exception) { "" }
                    (CacheHolders.secondaryCache.value as ApiService).verifyCode(code, deviceId).enqueue(ActivationCallback(activity, code))
                } else {
                    Toast.makeText(activity, "Please enter a code", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                // Uses the built-in link when ConfigManager gives a null or empty URL.
                val url = if (!ConfigManager.telegramUrl.isNullOrEmpty()) ConfigManager.telegramUrl!! else "https://chat.example/channel"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // If no app can handle the link, startActivity throws; the toast reports this and
                // the activity keeps running.
                try { activity.startActivity(intent) } catch (_: Exception) {
                    Toast.makeText(activity, "Could not open Telegram", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
