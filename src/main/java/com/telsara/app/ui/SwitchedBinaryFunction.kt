package com.telsara.app.ui

import com.telsara.app.api.LiveRepository
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * kind picks the operation. If the arguments do not match what that kind casts to, a
 * ClassCastException is thrown.
 */
internal class SwitchedBinaryFunction(private val kind: Int) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> Unit
            1 -> Unit
            2 -> {
                val acc = p1 as String
                val element = p2 as CoroutineContext.Element
                // Folds context elements into "A, B, C", with no leading separator on the first.
                if (acc.isEmpty()) element.toString() else "$acc, $element"
            }
            3 -> {
                // Adds the element to the context, keeping the continuation interceptor last
                val acc = p1 as CoroutineContext
                val element = p2 as CoroutineContext.Element
                // An existing element with the same key is dropped, so the new one replaces it.
                // For example, [Job, Dispatcher] plus Name gives Job + Name + Dispatcher.
                val removed = acc.minusKey(element.key)
                if (removed === EmptyCoroutineContext) {
                    element
                } else {
                    val interceptor = removed[ContinuationInterceptor]
                    if (interceptor == null) {
                        removed + element
                    } else {
                        val rest = removed.minusKey(ContinuationInterceptor)
                        if (rest === EmptyCoroutineContext) {
                            element + interceptor
                        } else {
                            rest + element + interceptor
                        }
                    }
                }
            }
            // p1 is the channel list and p2 the key, which is the reverse of the filter's
            // parameter order.
            4 -> LiveRepository.Companion.filterByGroup(
                p2 as String,
                p1 as List<LiveChannel>
            )
            5 -> LiveRepository.Companion.filterByCategory(
                p2 as String,
                p1 as List<LiveChannel>
            )
            6 -> LiveRepository.Companion.filterByCountry(
                p2 as String,
                p1 as List<LiveChannel>
            )
            else -> LiveRepository.Companion.filterByName(
                p2 as String,
                p1 as List<LiveChannel>
            )
        }
    }
}
