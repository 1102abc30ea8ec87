/*
 * Runs one of four posted tasks chosen by kind, after casting the three untyped constructor
 * arguments to the types that kind expects: a refresh-result toast, a single-channel playback
 * launch, a blocking dialog, and an APK download. The argument order and types differ per kind, so
 * a caller must pass matching objects or run throws ClassCastException. The view-handling kinds
 * check that their fragment or activity is still usable before touching it. The download kind
 * blocks on network I/O on the calling thread and reports back only by posting work to the
 * updater's handler.
 */
package androidx.media3.common.util

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.playlist.PlaylistManager
import com.telsara.app.R
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.ui.LocalPlayerActivity
import com.telsara.app.ui.SettingsFragment
import com.telsara.app.ui.home.HomeFragment
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Runnable that performs one of several posted tasks, selected by [kind]. The library kinds
 * (0-7, 12 and up) stand in DispatchRunnableLibraryParts, out of the build.
 */
class DispatchRunnable(
    @JvmField val secondArg: Any?,
    @JvmField val firstArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        // Kinds with no branch here match nothing, so run does nothing for them.
        when (kind) {
            8 -> {
                val fragment = secondArg as SettingsFragment
                // A null cause means success; a non-null cause is an error text shown unchanged.
                var cause = firstArg as String?
                val list = thirdArg as List<*>?
                val isSuccess = cause == null
                // getString throws on a detached fragment, so the whole toast is skipped once the
                // fragment is no longer added.
                if (fragment.isAdded) {
                    // A success with a null or empty list falls through to the else-if and shows
                    // the cache-clearing error text, even though no error was reported.
                    if (isSuccess && list != null && list.isNotEmpty()) {
                        cause = fragment.getString(R.string.msg_channels_refreshed)
                    } else if (cause == null) {
                        cause = fragment.getString(R.string.msg_error_clearing_cache)
                    }
                    Toast.makeText(fragment.context, cause, Toast.LENGTH_SHORT).show()
                }
            }
            9 -> {
                val progress = secondArg as View?
                val channel = firstArg as NetflyChannel?
                val fragment = thirdArg as HomeFragment
                progress?.visibility = View.GONE
                if (channel != null) {
                    val turboUrl = channel.turboUrl
                    val playUrlList = channel.playUrlList
                    // Prefers a non-empty turboUrl. Otherwise it takes the lowest-sequence entry,
                    // with null sequences sorted last. For example, sequences [3, null, 1] give
                    // the url of the entry with sequence 1.
                    val streamUrl = turboUrl?.takeIf { it.isNotEmpty() }
                        ?: playUrlList?.sortedBy { it.sequence ?: Int.MAX_VALUE }?.firstOrNull()?.playUrl
                    // This is reached as empty when turboUrl is blank and the lowest-sequence
                    // entry has a null or empty url, even if later entries have urls.
                    if (!streamUrl.isNullOrEmpty()) {
                        // A one-channel playlist, in the PlaylistManager lists LocalPlayerActivity reads.
                        PlaylistManager.movies = listOf(channel.name)
                        // A null logo becomes an empty string, so every list keeps exactly one
                        // element.
                        PlaylistManager.series = listOf(channel.logo ?: "")
                        PlaylistManager.liveCategories = listOf(channel.id)
                        PlaylistManager.channels = listOf(streamUrl)
                        PlaylistManager.vodCategories = listOf(listOf(streamUrl))
                        PlaylistManager.seriesCategories = listOf(listOf("Standard"))
                        // The entry whose url was chosen above, first in sequence order.
                        val pick = playUrlList?.sortedBy { it.sequence ?: Int.MAX_VALUE }?.firstOrNull()
                        // When playUrlList is null, pick is null and these fall back to an empty
                        // map, false and nulls.
                        PlaylistManager.recentItems = listOf(listOf(pick?.headers ?: emptyMap()))
                        PlaylistManager.rowCache = listOf(listOf(pick?.useP2P ?: false))
                        PlaylistManager.favorites = listOf(turboUrl)
                        PlaylistManager.hiddenItems = listOf(pick?.drmKeyId)
                        PlaylistManager.epgEntries = listOf(pick?.resolveKid())
                        PlaylistManager.tags = listOf(pick?.resolveKey())

                        val intent = Intent(fragment.requireContext(), LocalPlayerActivity::class.java)
                        // Index 0 is the only entry in the one-element lists set above.
                        intent.putExtra("iptv_initial_index", 0)
                        intent.putExtra("category_id", -1)
                        fragment.startActivity(intent)
                    } else {
                        Toast.makeText(fragment.requireContext(), "Stream URL not found", Toast.LENGTH_SHORT).show()
                    }
                } else Toast.makeText(fragment.requireContext(), "Failed to load channel", Toast.LENGTH_SHORT).show()
            }
            10 -> {
                val activity = secondArg as AppCompatActivity
                val title = firstArg as String
                val message = thirdArg as String
                // This is checked again just before show, because building the dialog takes time.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(activity)
                    val inflater = android.view.LayoutInflater.from(activity)
                    val dialogView = inflater.inflate(com.telsara.app.R.layout.dialog_adblocker_blocked, null, false)
                    val tvMessage = dialogView.findViewById<android.widget.TextView>(com.telsara.app.R.id.tv_adblocker_message)
                    val btnUpgrade = dialogView.findViewById<android.widget.Button>(com.telsara.app.R.id.btn_upgrade_premium)
                    val btnExit = dialogView.findViewById<android.widget.Button>(com.telsara.app.R.id.btn_exit_app)
                    // Title and message are joined into one format argument, for example "X" and
                    // "Y" become "X (Y)".
                    tvMessage?.text = activity.getString(com.telsara.app.R.string.adblocker_detected_message, "$title ($message)")
                    dialogBuilder.setView(dialogView)
                    // Together with setCanceledOnTouchOutside(false), this leaves the two buttons
                    // as the only way out of the dialog.
                    dialogBuilder.setCancelable(false)
                    val alertDialog = dialogBuilder.create()
                    val window = alertDialog.window
                    if (window != null) {
                        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                        window.requestFeature(android.view.Window.FEATURE_NO_TITLE)
                    }
                    alertDialog.setCanceledOnTouchOutside(false)
                    // Both buttons use the same listener type and differ only by the second
                    // argument, 0 or 1.
                    btnUpgrade?.setOnClickListener(app.channels.ActivationClickListener(activity, 0))
                    btnExit?.setOnClickListener(app.channels.ActivationClickListener(activity, 1))
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        alertDialog.show()
                    }
                }
            }
            11 -> {
                val url = secondArg as String
                val updater = firstArg as app.channels.AppUpdater
                val uiHandler = updater.handler
                val targetFile = thirdArg as java.io.File
                try {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(30L, TimeUnit.SECONDS)
                        .readTimeout(60L, TimeUnit.SECONDS)
                        .followRedirects(true)
                        .build()
                    val requestBuilder = Request.Builder()
                    requestBuilder.url(url)
                    // execute blocks this thread. Android forbids this on the main thread, so this
                    // kind must run on a worker thread.
                    val response = client.newCall(requestBuilder.build()).execute()
                    val body = response.body
                    // On a non-2xx status, the response is closed and retry code 0 is posted, and
                    // targetFile is never opened.
                    if (!response.isSuccessful) {
                        response.close()
                        uiHandler.post(app.channels.RetryRunnable(updater, 0))
                        return
                    }

                    val inputStream = body?.byteStream()
                    if (body != null && inputStream != null) {
                        inputStream.use {
                            java.io.FileOutputStream(targetFile).use { outputStream ->
                                val totalBytes = body.contentLength()
                                var downloadedBytes = 0L
                                val buffer = ByteArray(8192)
                                var bytesRead: Int
                                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                    outputStream.write(buffer, 0, bytesRead)
                                    downloadedBytes += bytesRead
                                    if (totalBytes > 0) {
                                        // The multiplication comes before the division so integer
                                        // math keeps precision. For example, 4096000 of 8192000
                                        // bytes gives 50.
                                        val progress = (downloadedBytes * 100 / totalBytes).toInt()
                                        // One message is posted per buffer read, and each captures
                                        // its own progress value.
                                        uiHandler.post {
                                            updater.progressDialog?.setMessage(updater.activity.getString(R.string.update_progress, progress))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This runs after both use blocks have closed the streams, so the file is
                    // written out before installApk sees it.
                    uiHandler.post {
                        updater.dismissProgressDialog()
                        updater.installApk(targetFile)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("AppUpdater", "Direct download failed", e)
                    uiHandler.post(app.channels.RetryRunnable(updater, 1))
                }
            }
        }
    }
}
