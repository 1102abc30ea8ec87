package com.telsara.app.ui

import android.net.Uri
import android.view.InputEvent
import androidx.work.CoroutineWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The cases of [SuspendTaskLambda] that are library code: 6 registers an ad measurement source
 * with an input event, 7 is CoroutineWorker's foreground-info stub, 8 loads a value into a ref and
 * 10 combines WorkManager constraint controllers into one flow. They run on obfuscated library
 * types that no file declares, so they stay out of the build; nothing in the app builds
 * SuspendTaskLambda with these cases.
 */
class SuspendTaskLambdaLibraryParts(
    private val caseIndex: Int,
    private var firstArg: Any?,
    private var secondArg: Any?,
    private var thirdArg: Any?
) {

    suspend fun run(scope: CoroutineScope): Any? {
        return when (caseIndex) {
            6 -> runInputEvent(
                firstArg as s0.a_2,
                secondArg as Uri,
                thirdArg as InputEvent
            )
            7 -> runWorker(secondArg as androidx.concurrent.futures.m_2, thirdArg as CoroutineWorker)
            8 -> runValueLoad(secondArg as kotlin.jvm.internal.w_2, thirdArg as y0.j_2)
            else -> runFlowFilter(firstArg as q6.f_2, secondArg as c2.p_2, thirdArg as y1.e_2)
        }
    }

    private suspend fun runInputEvent(
        navigator: s0.a_2,
        key: Uri,
        event: InputEvent
    ) {
        navigator.a_3.c(key, event)
    }

    private suspend fun runWorker(
        completer: androidx.concurrent.futures.m_2,
        worker: CoroutineWorker
    ) {
        throw IllegalStateException("Not implemented")
    }

    private suspend fun runValueLoad(
        target: kotlin.jvm.internal.w_2,
        loader: y0.j_2
    ) {
        target.e = loader.a()
    }

    private suspend fun runFlowFilter(
        source: q6.f_2,
        condition: c2.p_2,
        collector: y1.e_2
    ) {
        // Only elements accepted by the condition get a producer flow.
        val producers = (source.q as Iterable<*>)
            .filter { (it as z1.d_2).b(condition) }
            .map { callbackFlow(FlowProducerLambda(it as z1.d_2, null, 11)) }
        val flows = (u8.k_2.l0(producers) as Collection<Flow<*>>).toTypedArray()
        // Consecutive equal values are dropped before reaching the collector.
        val combined = y1.h_2(flows).distinctUntilChanged()
        combined.collect(e1.b_2(1, collector, condition))
    }
}
