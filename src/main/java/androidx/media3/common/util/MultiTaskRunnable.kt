/*
 * Holds up to three untyped arguments and a numeric kind, and when run casts the arguments back to
 * the types that kind expects and performs that one action. The kinds cover future chaining, audio
 * and DRM event dispatch, emoji font loading, config callbacks, UI feedback in fragments and
 * activities, an update file download, transport event scheduling and work completion bookkeeping.
 * Each branch relies on the creator having placed the arguments in the matching slots. A mismatch
 * surfaces only at run time as a ClassCastException, or as a NullPointerException where a non-null
 * cast meets null.
 */
package androidx.media3.common.util

import android.content.Intent
import android.media.AudioTrack
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.widget.d1_2
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.KeyRequestInfo
import androidx.recyclerview.widget.u

import com.google.android.gms.common.util.BiConsumer
import com.google.firebase.inappmessaging.internal.o_2
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler
import com.telsara.app.R
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.ui.LocalPlayerActivity
import com.telsara.app.ui.SettingsFragment
import com.telsara.app.ui.VodItem
import com.telsara.app.ui.VodPlayerActivity
import com.telsara.app.ui.home.HomeFragment

import concurrent.AsyncTransform
import concurrent.ResultFuture
import concurrent.SettableResult

import app.playlist.PlaylistManager
import app.playlist.Downloader
import app.playlist.DialogButtonListener
import app.playlist.DownloaderRunnable

import app.net.Checks

import emoji.FontMetadataLoader
import emoji.FontProviderConfig
import emoji.LoadCallback
import emoji.MetadataLoader

import encoding.DecoratingBackend

import model.WorkId

import persistence.EventStore

import scheduling.EventScheduler

import tasks.TaskRunnable

import transport.TransportContext
import transport.TransportEvent

import values.Wrappers

import work.ExecutionListener
import work.WorkProcessor
import work.WorkRunner

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor

import http.HttpClient
import http.HttpClientBuilder
import http.RequestBuilder

import logging.OnActionCallback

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
     * Places the task in the first slot and the executor in the second, the order that kind 1 in
     * run() casts them back in.
     */
    constructor(executor: ResultFuture, task: SettableResult, listener: AsyncTransform) :
        this(task, executor, listener, 1)

    /**
     * The third parameter is dropped; the event goes into the third slot, where kind 13 reads it
     * as the payload.
     */
    constructor(
        scheduler: EventScheduler,
        request: TransportContext,
        unused: o_2,
        event: TransportEvent,
    ) : this(scheduler, request, event, 13)

    /**
     * Runs on whatever thread the creator submits it to, so branches that touch views assume the
     * main thread.
     */
    override fun run() {
        // Every kind from 14 up, and every negative kind, falls through to the final work
        // completion branch.
        when (taskKind) {
            0 -> Util.a(firstArg as SettableResult?, secondArg as Runnable?, thirdArg)
            1 -> Util.c(secondArg as ResultFuture?, firstArg as SettableResult?, thirdArg as AsyncTransform?)
            2 -> AudioRendererEventListener.EventDispatcher.i(
                firstArg as AudioRendererEventListener.EventDispatcher?,
                secondArg as Format?,
                thirdArg as DecoderReuseEvaluation?,
            )
            3 -> AudioTrackAudioOutput.a(
                firstArg as AudioTrack?,
                secondArg as Handler?,
                thirdArg as ListenerSet<*>?,
            )
            4 -> DrmSessionEventListener.EventDispatcher.d(
                firstArg as DrmSessionEventListener.EventDispatcher?,
                secondArg as DrmSessionEventListener?,
                thirdArg as Exception?,
            )
            5 -> DrmSessionEventListener.EventDispatcher.f(
                firstArg as DrmSessionEventListener.EventDispatcher?,
                secondArg as DrmSessionEventListener?,
                thirdArg as KeyRequestInfo?,
            )
            // Reads its three arguments from the fields rather than taking parameters.
            6 -> initEmojiCompat()
            7 -> {
                @Suppress("UNCHECKED_CAST")
                ConfigGetParameterHandler.a(
                    firstArg as BiConsumer<String, ConfigContainer>?,
                    secondArg as String?,
                    thirdArg as ConfigContainer?,
                )
            }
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
            // Replaces the player's episode list and moves the current index to the episode whose
            // id matches the third argument.
            9 -> {
                val activity = firstArg as VodPlayerActivity
                @Suppress("UNCHECKED_CAST")
                val episodes = secondArg as List<VodItem>
                val currentId = thirdArg as String?
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.vodItems = episodes
                    val idx = episodes.indexOfFirst { it.id == currentId }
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
                        playUrlList?.let { list -> list.sortedWith(u(20)).firstOrNull()?.playUrl }
                    }
                    // Covers both a missing URL and an empty string, including an empty list that
                    // yielded null above.
                    if (playUrl.isNullOrEmpty()) {
                        Toast.makeText(fragment.requireContext(), "Stream URL not found", Toast.LENGTH_SHORT).show()
                    } else {
                        PlaylistManager.live
                        PlaylistManager.movies = Wrappers.wrap(channel.name)
                        PlaylistManager.series = Wrappers.wrap(channel.logo ?: "")
                        PlaylistManager.liveCategories = Wrappers.wrap(channel.id)
                        PlaylistManager.channels = Wrappers.wrap(playUrl)
                        PlaylistManager.vodCategories = Wrappers.wrap(Wrappers.wrap(playUrl))
                        // Headers, the P2P flag and the key fields are all taken from the unsorted
                        // first entry, which need not be the entry whose URL was chosen above.
                        val firstPlayUrl = playUrlList?.firstOrNull()
                        PlaylistManager.seriesCategories = Wrappers.wrap(Wrappers.wrap("Standard"))
                        PlaylistManager.recentItems = Wrappers.wrap(Wrappers.wrap(firstPlayUrl?.headers ?: emptyMap()))
                        PlaylistManager.rowCache = Wrappers.wrap(Wrappers.wrap(firstPlayUrl?.useP2P ?: false))
                        PlaylistManager.favorites = Wrappers.wrap(turboUrl)
                        PlaylistManager.hiddenItems = Wrappers.wrap(firstPlayUrl?.drmKeyId)
                        PlaylistManager.epgEntries = Wrappers.wrap(firstPlayUrl?.resolveKid())
                        PlaylistManager.tags = Wrappers.wrap(firstPlayUrl?.resolveKey())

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
                    premiumBtn?.setOnClickListener(DialogButtonListener(activity, 0))
                    exitBtn?.setOnClickListener(DialogButtonListener(activity, 1))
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
                val downloader = secondArg as Downloader
                val handler: Handler = downloader.handler
                val destinationFile = thirdArg as File

                try {
                    val httpClient = HttpClient(HttpClientBuilder().apply {
                        connectTimeout(30L)
                        readTimeout(60L)
                        retryOnConnectionFailure = true
                    })
                    val request = RequestBuilder().apply { url(urlString) }.build()

                    val response = httpClient.newCall(request).execute()
                    val body = response.body

                    // A non-success status reports outcome 0 and stops before any file is written.
                    if (!response.isSuccessful) {
                        handler.post(DownloaderRunnable(downloader, 0))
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
                                        handler.post(androidx.core.content.res.a_2(progress, 4, downloader))
                                    }
                                }
                            }
                        }
                    }

                    // Posted after both streams are closed by use, so the receiver sees a complete
                    // file. It is also reached when the body is null, leaving no file written.
                    handler.post(TaskRunnable(20, downloader, destinationFile))

                } catch (e: Exception) {
                    Log.e("AppUpdater", "Direct download failed", e)
                    // Any exception, including an I/O error partway through, reports outcome 1
                    // instead of 0.
                    handler.post(DownloaderRunnable(downloader, 1))
                }
            }

            // Chooses a backend by the context's backend name, decorates the event with it and
            // hands a network task to the event store.
            13 -> {
                val transport = firstArg as EventScheduler
                val context = secondArg as TransportContext
                val backendName = context.backendName
                val payload = thirdArg as TransportEvent?
                val logger = EventScheduler.logger
                try {
                    val backend = transport.backendRegistry.get(backendName)
                    // An unregistered name is logged as a warning, and nothing is scheduled.
                    if (backend == null) {
                        val errorMsg = "Transport backend '$backendName' is not registered"
                        logger.warning(errorMsg)
                        IllegalArgumentException(errorMsg)
                    } else {
                        val encodedPayload = (backend as DecoratingBackend).decorate(payload)
                        val transportRuntime = transport.eventStore
                        val networkTask = androidx.media3.exoplayer.source.k_2(transport, context, encodedPayload, 6)
                        (transportRuntime as EventStore).runGuarded(networkTask)
                    }
                } catch (e: Exception) {
                    // Any failure in lookup, decoration or scheduling is reduced to a warning, so
                    // it never reaches the caller.
                    logger.warning("Error scheduling event " + e.message)
                }
            }

            else -> {
                val triggers = firstArg as WorkProcessor
                val future = secondArg as ResultFuture
                val runnable = thirdArg as WorkRunner?
                var reschedule = true
                try {
                    reschedule = future.get() as Boolean
                } catch (e: InterruptedException) {
                } catch (e: ExecutionException) {
                }
                // Runner removal and listener notification happen under the processor's lock, so
                // both stay consistent with other users of that lock.
                synchronized(triggers.lock) {
                    // A null runner fails here with a NullPointerException while the lock is held.
                    val identifier: WorkId = Checks.workIdOf(runnable!!.workSpec)
                    val inProgressIdentifier: String = identifier.workSpecId
                    // Only removes the entry if it still maps to this exact runner, so a newer
                    // runner registered under the same id is left in place.
                    if (triggers.getRunner(inProgressIdentifier) == runnable) {
                        triggers.removeRunner(inProgressIdentifier)
                    }
                    OnActionCallback.get().debug(
                        WorkProcessor.TAG,
                        "${WorkProcessor::class.java.simpleName} $inProgressIdentifier executed; reschedule = $reschedule",
                    )
                    val listeners = triggers.executionListeners
                    // The size is read once, so listeners added during notification are not called
                    // in this pass.
                    val listenerCount = listeners.size
                    var index = 0
                    while (index < listenerCount) {
                        (listeners[index] as ExecutionListener).onExecuted(identifier, reschedule)
                        index++
                    }
                }
            }
        }
    }

    /**
     * Looks up the configured font provider, gives its metadata loader the load executor and
     * starts loading with a callback bound to the config.
     */
    private fun initEmojiCompat() {
        val initConfig = firstArg as FontProviderConfig
        val compatConfig = secondArg as d1_2
        val loadExecutor = thirdArg as ThreadPoolExecutor
        try {
            // A missing provider becomes an exception, so it takes the same failure path as any
            // other error.
            val providerRequest = android.support.v4.media.session.g_2.j(initConfig.providerSource)
                ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
            val metadataLoader = providerRequest.b as MetadataLoader as FontMetadataLoader
            // The executor is set under the loader's own lock before load is called, so the load
            // sees it.
            synchronized(metadataLoader.lock) {
                metadataLoader.executor = loadExecutor
            }
            (providerRequest.b as MetadataLoader).load(LoadCallback(compatConfig, loadExecutor))
        } catch (t: Throwable) {
            // On any failure the config is told about the error, and the executor is shut down
            // because no load will use it.
            compatConfig.q(t)
            loadExecutor.shutdown()
        }
    }
}
