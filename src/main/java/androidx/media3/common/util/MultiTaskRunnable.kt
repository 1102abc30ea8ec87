/*
 * Holds up to three untyped arguments and a numeric kind, and when run casts the arguments back to
 * the types that kind expects and performs that one action. The kinds kept here are UI feedback in
 * fragments and activities and an update file download; the library kinds (future chaining, audio
 * and DRM event dispatch, emoji font loading, config callbacks, transport event scheduling and work
 * completion bookkeeping) stand in MultiTaskRunnableLibraryParts, out of the build.
 * Each branch relies on the creator having placed the arguments in the matching slots. A mismatch
 * surfaces only at run time as a ClassCastException, or as a NullPointerException where a non-null
 * cast meets null.
 */
package androidx.media3.common.util

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.telsara.app.R
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.ui.LocalPlayerActivity
import com.telsara.app.ui.SettingsFragment
import com.telsara.app.ui.EpisodeData
import com.telsara.app.ui.SeasonData
import com.telsara.app.ui.VodPlayerActivity
import com.telsara.app.ui.home.HomeFragment

import app.channels.ActivationClickListener
import app.channels.AppUpdater
import app.channels.RetryRunnable
import app.playlist.PlaylistManager

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Runnable that carries up to three arguments and runs the task selected by [taskKind].
 */
class MultiTaskRunnable(
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val taskKind: Int,
) : Runnable {

    /**
     * Runs on whatever thread the creator submits it to, so branches that touch views assume the
     * main thread.
     */
    override fun run() {
        // Kinds 0-7 and 13 up are the library kinds, in MultiTaskRunnableLibraryParts.
        when (taskKind) {
            // The second argument is a message to show, and the third is the resulting channel
            // list.
            8 -> {
                val fragment = firstArg as SettingsFragment
                var status = secondArg as String?
                val channels = thirdArg as List<*>?
                if (fragment.isAdded) {
                    // A null message with a non-empty list counts as success. For example, (null,
                    // [a, b]) shows the refreshed text, while (null, []) or (null, null) shows the
                    // cache error text, and a non-null message is shown unchanged.
                    if (status == null && channels != null && channels.isNotEmpty()) {
                        status = fragment.getString(R.string.msg_channels_refreshed)
                    } else if (status == null) {
                        status = fragment.getString(R.string.msg_error_clearing_cache)
                    }
                    Toast.makeText(fragment.context, status, Toast.LENGTH_SHORT).show()
                }
            }
            // Replaces the player's episode list (the playing season's episodes) and moves the
            // current index to the episode whose id (its data) matches the third argument. With no
            // season loaded yet the list becomes a single season 1.
            9 -> {
                val activity = firstArg as VodPlayerActivity
                @Suppress("UNCHECKED_CAST")
                val episodes = secondArg as List<EpisodeData>
                val currentId = thirdArg as String?
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val season = activity.seasons.getOrNull(activity.currentSeasonIndex)
                    activity.seasons = if (season != null) {
                        activity.seasons.toMutableList().also { it[activity.currentSeasonIndex] = season.copy(episodes = episodes) }
                    } else {
                        listOf(SeasonData(1, episodes))
                    }
                    val idx = episodes.indexOfFirst { it.data == currentId }
                    // When no id matches, indexOfFirst gives -1 and the previous index is kept,
                    // even though the list has changed.
                    if (idx != -1) activity.currentItemIndex = idx
                }
            }
            // The loading indicator is hidden first, so it is gone on both the success path and
            // the failure path.
            10 -> {
                val channelLoadingContainer = firstArg as View?
                val channel = secondArg as NetflyChannel?
                val fragment = thirdArg as HomeFragment
                channelLoadingContainer?.visibility = View.GONE
                if (channel != null) {
                    val turboUrl = channel.turboUrl
                    val playUrlList = channel.playUrlList
                    // A non-empty turbo URL always wins. Otherwise the play URL list is sorted
                    // with the given comparator and the first entry's URL is taken. An empty or
                    // null list gives null here.
                    val playUrl = if (!turboUrl.isNullOrEmpty()) {
                        turboUrl
                    } else {
                        playUrlList?.let { list -> list.sortedBy { it.sequence ?: Int.MAX_VALUE }.firstOrNull()?.playUrl }
                    }
                    // Covers both a missing URL and an empty string, including an empty list that
                    // yielded null above.
                    if (playUrl.isNullOrEmpty()) {
                        Toast.makeText(fragment.requireContext(), "Stream URL not found", Toast.LENGTH_SHORT).show()
                    } else {
                        PlaylistManager.movies = listOf(channel.name)
                        PlaylistManager.series = listOf(channel.logo ?: "")
                        PlaylistManager.liveCategories = listOf(channel.id)
                        PlaylistManager.channels = listOf(playUrl)
                        PlaylistManager.vodCategories = listOf(listOf(playUrl))
                        // Headers, the P2P flag and the key fields are all taken from the first
                        // entry in sequence order, the same entry whose URL was chosen above.
                        val firstPlayUrl = playUrlList?.sortedBy { it.sequence ?: Int.MAX_VALUE }?.firstOrNull()
                        PlaylistManager.seriesCategories = listOf(listOf("Standard"))
                        PlaylistManager.recentItems = listOf(listOf(firstPlayUrl?.headers ?: emptyMap()))
                        PlaylistManager.rowCache = listOf(listOf(firstPlayUrl?.useP2P ?: false))
                        PlaylistManager.favorites = listOf(turboUrl)
                        PlaylistManager.hiddenItems = listOf(firstPlayUrl?.drmKeyId)
                        PlaylistManager.epgEntries = listOf(firstPlayUrl?.resolveKid())
                        PlaylistManager.tags = listOf(firstPlayUrl?.resolveKey())

                        val startIdx = 0

                        // The player is opened at index 0 of the playlist state stored above, with
                        // category -1 passed as its category id.
                        val intent = Intent(fragment.requireContext(), LocalPlayerActivity::class.java)
                        intent.putExtra("iptv_initial_index", startIdx)
                        intent.putExtra("category_id", -1)
                        fragment.startActivity(intent)
                    }
                } else {
                    Toast.makeText(fragment.requireContext(), "Failed to load channel", Toast.LENGTH_SHORT).show()
                }
            }
            11 -> {
                // The second and third arguments form the message argument. For example, "S" and
                // "90%" become "S (90%)", and a null argument appears as the text "null".
                val activity = firstArg as AppCompatActivity
                val serviceName = secondArg as String?
                val confidencePct = thirdArg as String?
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val builder = AlertDialog.Builder(activity)
                    val inflater = LayoutInflater.from(activity)
                    val dialogView = inflater.inflate(R.layout.dialog_adblocker_blocked, null, false)

                    val messageTxt = dialogView.findViewById<TextView>(R.id.tv_adblocker_message)
                    val premiumBtn = dialogView.findViewById<Button>(R.id.btn_upgrade_premium)
                    val exitBtn = dialogView.findViewById<Button>(R.id.btn_exit_app)

                    messageTxt?.text = activity.getString(R.string.adblocker_detected_message, "$serviceName ($confidencePct)")
                    builder.setView(dialogView)
                    // Back presses and outside touches cannot dismiss the dialog, so only its two
                    // buttons can act on it.
                    builder.setCancelable(false)

                    val alertDialog = builder.create()
                    alertDialog.window?.apply {
                        setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                        requestFeature(android.view.Window.FEATURE_NO_TITLE)
                    }
                    alertDialog.setCanceledOnTouchOutside(false)
                    // Both buttons share one listener class, told apart by kind 0 for the premium
                    // button and kind 1 for the exit button.
                    premiumBtn?.setOnClickListener(ActivationClickListener(activity, 0))
                    exitBtn?.setOnClickListener(ActivationClickListener(activity, 1))
                    // Checked again just before showing, since showing a dialog on a finishing
                    // activity raises a window error.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        alertDialog.show()
                    }
                }
            }

            // Performs a blocking network download, so it must run off the main thread. All
            // progress and outcome reports are posted to the downloader's handler.
            12 -> {
                val urlString = firstArg as String?
                val downloader = secondArg as AppUpdater
                val handler: Handler = downloader.handler
                val destinationFile = thirdArg as File

                try {
                    val httpClient = OkHttpClient.Builder()
                        .connectTimeout(30L, TimeUnit.SECONDS)
                        .readTimeout(60L, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .build()
                    val request = Request.Builder().url(urlString!!).build()

                    val response = httpClient.newCall(request).execute()
                    val body = response.body

                    // A non-success status reports outcome 0 and stops before any file is written.
                    if (!response.isSuccessful) {
                        response.close()
                        handler.post(RetryRunnable(downloader, 0))
                        return
                    }

                    val inputStream = body?.byteStream()
                    if (body != null && inputStream != null) {
                        inputStream.use { input ->
                            val outputStream = FileOutputStream(destinationFile)
                            outputStream.use { output ->
                                val totalBytes = body.contentLength()
                                var bytesDownloaded = 0L
                                val buffer = ByteArray(8192)
                                var bytesRead: Int

                                while (input.read(buffer).also { bytesRead = it } != -1) {
                                    output.write(buffer, 0, bytesRead)
                                    bytesDownloaded += bytesRead
                                    if (totalBytes > 0) {
                                        // Integer percentage of bytes so far. For example, 1500 of
                                        // 6000 bytes gives 150000 / 6000 = 25.
                                        val progress = (bytesDownloaded * 100 / totalBytes).toInt()
                                        handler.post {
                                            downloader.progressDialog?.setMessage(downloader.activity.getString(R.string.update_progress, progress))
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Posted after both streams are closed by use, so the receiver sees a complete
                    // file. It is also reached when the body is null, leaving no file written.
                    handler.post {
                        downloader.dismissProgressDialog()
                        downloader.installApk(destinationFile)
                    }

                } catch (e: Exception) {
                    Log.e("AppUpdater", "Direct download failed", e)
                    // Any exception, including an I/O error partway through, reports outcome 1
                    // instead of 0.
                    handler.post(RetryRunnable(downloader, 1))
                }
            }

        }
    }
}
