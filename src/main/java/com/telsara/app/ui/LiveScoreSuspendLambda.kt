/*
 * Merges live minute and score data, keyed by event id, into EventsFragment's event items and
 * refreshes the list once if anything was written. It follows the coroutine runtime's
 * SuspendLambda pattern: invoke makes a fresh copy bound to the completion through create and runs
 * invokeSuspend directly. That body never suspends and ignores its result argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.telsara.app.ui

import com.telsara.app.model.Event
import kotlinx.coroutines.CoroutineScope
import java.util.LinkedHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class LiveScoreSuspendLambda(
    val fragment: EventsFragment,
    val additionalEvents: LinkedHashMap<Long, Pair<String?, String?>>,
    continuation: Continuation<Any?>?
) : SuspendLambda(2, continuation), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        return LiveScoreSuspendLambda(fragment, additionalEvents, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        val c = create(scope, completion) as LiveScoreSuspendLambda
        // Whatever invokeSuspend returns is discarded, and invoke always returns Unit.
        c.invokeSuspend(Result.success(Unit))
        return Unit
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        if (fragment.isAdded) {
            var hasChanges = false
            val eventList = fragment.allEvents.filterIsInstance<Event.EventItem>()
            for (event in eventList) {
                // Events with no entry in the map, and blank or null fields, keep their previous
                // live values.
                val info = additionalEvents[event.id]
                if (info != null) {
                    // first holds the live minute, second the live score
                    val minute = info.first
                    val score = info.second
                    if (!minute.isNullOrBlank()) {
                        // The minute gets an apostrophe suffix, so "67" becomes "67'".
                        event.liveMinute = "$minute'"
                        hasChanges = true
                    }
                    if (!score.isNullOrBlank()) {
                        event.liveScore = score
                        hasChanges = true
                    }
                }
            }
            // Any non-blank write counts as a change, even one equal to the old value, and all
            // changes share a single full-list refresh.
            if (hasChanges) {
                fragment.recyclerView.adapter?.notifyDataSetChanged()
            }
        }
        return Unit
    }
}
