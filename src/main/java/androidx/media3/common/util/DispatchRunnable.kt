package androidx.media3.common.util

import android.content.Intent
import android.media.AudioTrack
import android.os.Handler
import android.support.v4.media.session.g_2
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.widget.d1_2
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.KeyRequestInfo
import androidx.media3.exoplayer.source.k_2
import androidx.recyclerview.widget.u
import app.channels.PlaylistCache
import app.util.AppUtils
import com.google.android.gms.common.util.BiConsumer
import com.google.firebase.inappmessaging.internal.o_2
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler
import com.telsara.app.R
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.ui.LocalPlayerActivity
import com.telsara.app.ui.SettingsFragment
import com.telsara.app.ui.home.HomeFragment
import emoji.DefaultFontLoader
import emoji.FontMetadataLoader
import emoji.LoaderCallback
import emoji.MetadataLoader
import events.EventContext
import events.EventRecord
import futures.AsyncTransform
import futures.ObservableFuture
import futures.ResultFuture
import http.HttpClient
import http.HttpClientBuilder
import http.RequestBuilder
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Logger
import logging.LoggerProvider
import scheduling.EventScheduler
import store.EventStore
import tasks.DownloadListRow
import transport.RemoteBackend
import work.JobListener
import work.JobProcessor
import work.JobWrapper

/**
 * Runnable that performs one of several posted tasks, selected by [kind].
 */
class DispatchRunnable(
    @JvmField val secondArg: Any?,
    @JvmField val firstArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val kind: Int,
) : Runnable {

    constructor(input: ObservableFuture, output: ResultFuture, transform: AsyncTransform) : this(output, input, transform, 1)

    constructor(scheduler: EventScheduler, context: EventContext, callback: o_2, event: EventRecord) : this(scheduler, context, event, 12)

    private fun initEmojiCompat() {
        val loader = secondArg as DefaultFontLoader
        val callback = firstArg as d1_2
        val executor = thirdArg as ThreadPoolExecutor
        try {
            val config = g_2.j(loader.context) ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
            val metadataLoader = (config.b as MetadataLoader) as FontMetadataLoader
            synchronized(metadataLoader.lock) {
                metadataLoader.executor = executor
            }
            (config.b as MetadataLoader).load(LoaderCallback(callback, executor))
        } catch (e1: Throwable) {
            callback.o(e1)
            executor.shutdown()
        }
    }

    override fun run() {
        when (kind) {
            0 -> Util.a(secondArg as ResultFuture, firstArg as Runnable, thirdArg)
            1 -> Util.c(firstArg as ObservableFuture, secondArg as ResultFuture, thirdArg as AsyncTransform)
            2 -> AudioRendererEventListener.EventDispatcher.i(
                secondArg as AudioRendererEventListener.EventDispatcher,
                firstArg as Format,
                thirdArg as DecoderReuseEvaluation,
            )
            3 -> AudioTrackAudioOutput.a(
                secondArg as AudioTrack,
                firstArg as Handler,
                thirdArg as ListenerSet,
            )
            4 -> DrmSessionEventListener.EventDispatcher.d(
                secondArg as DrmSessionEventListener.EventDispatcher,
                firstArg as DrmSessionEventListener,
                thirdArg as Exception,
            )
            5 -> DrmSessionEventListener.EventDispatcher.f(
                secondArg as DrmSessionEventListener.EventDispatcher,
                firstArg as DrmSessionEventListener,
                thirdArg as KeyRequestInfo,
            )
            6 -> initEmojiCompat()
            7 -> ConfigGetParameterHandler.a(
                secondArg as BiConsumer,
                firstArg as String,
                thirdArg as ConfigContainer,
            )
            8 -> {
                val fragment = secondArg as SettingsFragment
                var cause = firstArg as String?
                val list = thirdArg as List<*>?
                val isSuccess = cause == null
                if (fragment.isAdded) {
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
                    val streamUrl = turboUrl?.takeIf { it.isNotEmpty() }
                        ?: playUrlList?.sortedWith(u(20))?.firstOrNull()?.playUrl
                    if (!streamUrl.isNullOrEmpty()) {
                        PlaylistCache.movieStreams = d1_2.n(channel.name)
                        PlaylistCache.seriesStreams = d1_2.n(channel.logo ?: "")
                        PlaylistCache.liveCategories = d1_2.n(channel.id)
                        PlaylistCache.liveStreams = d1_2.n(streamUrl)
                        PlaylistCache.movieCategories = d1_2.n(d1_2.n(streamUrl))
                        PlaylistCache.seriesCategories = d1_2.n(d1_2.n("Standard"))
                        val pick = playUrlList?.firstOrNull()
                        PlaylistCache.favorites = d1_2.n(d1_2.n(pick?.headers ?: emptyMap()))
                        PlaylistCache.tags = d1_2.n(d1_2.n(pick?.useP2P ?: false))
                        PlaylistCache.epgData = d1_2.n(turboUrl)
                        PlaylistCache.recentItems = d1_2.n(pick?.drmKeyId)
                        PlaylistCache.hiddenItems = d1_2.n(pick?.resolveKid())
                        PlaylistCache.userAgents = d1_2.n(pick?.resolveKey())

                        val intent = Intent(fragment.requireContext(), LocalPlayerActivity::class.java)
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
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(activity)
                    val inflater = android.view.LayoutInflater.from(activity)
                    val dialogView = inflater.inflate(com.telsara.app.R.layout.dialog_adblocker_blocked, null, false)
                    val tvMessage = dialogView.findViewById<android.widget.TextView>(com.telsara.app.R.id.tv_adblocker_message)
                    val btnUpgrade = dialogView.findViewById<android.widget.Button>(com.telsara.app.R.id.btn_upgrade_premium)
                    val btnExit = dialogView.findViewById<android.widget.Button>(com.telsara.app.R.id.btn_exit_app)
                    tvMessage?.text = activity.getString(com.telsara.app.R.string.adblocker_detected_message, "$title ($message)")
                    dialogBuilder.setView(dialogView)
                    dialogBuilder.setCancelable(false)
                    val alertDialog = dialogBuilder.create()
                    val window = alertDialog.window
                    if (window != null) {
                        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                        window.requestFeature(android.view.Window.FEATURE_NO_TITLE)
                    }
                    alertDialog.setCanceledOnTouchOutside(false)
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
                    val clientBuilder = HttpClientBuilder()
                    clientBuilder.connectTimeout(30L)
                    clientBuilder.readTimeout(60L)
                    clientBuilder.followRedirects = true
                    val client = HttpClient(clientBuilder)
                    val requestBuilder = RequestBuilder()
                    requestBuilder.url(url)
                    val response = client.newCall(requestBuilder.build()).execute()
                    val body = response.body
                    if (!response.isSuccessful) {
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
                                        val progress = (downloadedBytes * 100 / totalBytes).toInt()
                                        uiHandler.post(androidx.core.content.res.a_2(progress, 4, updater))
                                    }
                                }
                            }
                        }
                    }
                    uiHandler.post(DownloadListRow(19, updater, targetFile))
                } catch (e: Exception) {
                    android.util.Log.e("AppUpdater", "Direct download failed", e)
                    uiHandler.post(app.channels.RetryRunnable(updater, 1))
                }
            }
            12 -> {
                val scheduler = secondArg as EventScheduler
                val context = firstArg as EventContext
                val backendName = context.backendName
                val event = thirdArg as EventRecord
                val logger: Logger = EventScheduler.logger
                try {
                    val backend = scheduler.backendRegistry.get(backendName)
                    if (backend == null) {
                        val error = "Transport backend '$backendName' is not registered"
                        logger.warning(error)
                        IllegalArgumentException(error)
                    } else {
                        val extraData = (backend as RemoteBackend).decorate(event)
                        (scheduler.guard as EventStore).runInTransaction(k_2(scheduler, context, extraData, 6))
                    }
                } catch (e2: Exception) {
                    logger.warning("Error scheduling event " + e2.message)
                }
            }
            else -> {
                val processor = secondArg as JobProcessor
                val future = firstArg as ObservableFuture
                val wrapper = thirdArg as JobWrapper
                var reschedule = true
                try {
                    reschedule = future.get() as Boolean
                } catch (e3: InterruptedException) {
                } catch (e4: ExecutionException) {
                }
                synchronized(processor.lock) {
                    val jobInfo = AppUtils.toSimpleInfo(wrapper.spec)
                    val jobId = jobInfo.id
                    if (processor.findWrapper(jobId) === wrapper) {
                        processor.removeWrapper(jobId)
                    }
                    LoggerProvider.get().debug(
                        JobProcessor.TAG,
                        JobProcessor::class.java.simpleName + " " + jobId + " executed; reschedule = $reschedule",
                    )
                    for (listener in processor.listeners) {
                        (listener as JobListener).onExecuted(jobInfo, reschedule)
                    }
                }
            }
        }
    }
}
