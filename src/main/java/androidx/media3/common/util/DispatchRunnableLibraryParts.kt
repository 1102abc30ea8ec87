package androidx.media3.common.util

import android.media.AudioTrack
import android.os.Handler
import android.support.v4.media.session.g_2
import androidx.leanback.widget.d1_2
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.KeyRequestInfo
import androidx.media3.exoplayer.source.k_2
import app.util.AppUtils
import com.google.android.gms.common.util.BiConsumer
import com.google.firebase.inappmessaging.internal.o_2
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler
import emoji.DefaultFontLoader
import emoji.FontMetadataLoader
import emoji.LoaderCallback
import emoji.MetadataLoader
import events.EventContext
import events.EventRecord
import futures.AsyncTransform
import futures.ObservableFuture
import futures.ResultFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Logger
import logging.LoggerProvider
import scheduling.EventScheduler
import store.EventStore
import transport.RemoteBackend
import work.JobListener
import work.JobProcessor
import work.JobWrapper

/**
 * The cases of [DispatchRunnable] that are library code: Guava-style future chaining, media3
 * audio and DRM event dispatch, emoji2 font loading, Firebase Remote Config, Google data-transport
 * event scheduling and WorkManager's processor bookkeeping. They call package-private or
 * obfuscated members of those libraries (or libraries the app does not use), so they stay out of
 * the build; nothing in the app builds a [DispatchRunnable] of these kinds.
 */
class DispatchRunnableLibraryParts(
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
