package androidx.media3.common.util

import android.media.AudioTrack
import android.os.Handler
import androidx.leanback.widget.d1_2
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.KeyRequestInfo

import com.google.android.gms.common.util.BiConsumer
import com.google.firebase.inappmessaging.internal.o_2
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler

import concurrent.AsyncTransform
import concurrent.ResultFuture
import concurrent.SettableResult

import app.net.Checks

import emoji.FontMetadataLoader
import emoji.FontProviderConfig
import emoji.LoadCallback
import emoji.MetadataLoader

import encoding.DecoratingBackend

import model.WorkId

import persistence.EventStore

import scheduling.EventScheduler

import transport.TransportContext
import transport.TransportEvent

import work.ExecutionListener
import work.WorkProcessor
import work.WorkRunner

import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor

import logging.OnActionCallback

/**
 * The kinds of [MultiTaskRunnable] that are library code: Guava-style future chaining, media3
 * audio and DRM event dispatch, emoji2 font loading, Firebase Remote Config, Google data-transport
 * event scheduling and WorkManager's processor bookkeeping. They call package-private or
 * obfuscated members of those libraries (or libraries the app does not use), so they stay out of
 * the build; nothing in the app builds a [MultiTaskRunnable] of these kinds.
 */
class MultiTaskRunnableLibraryParts(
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
