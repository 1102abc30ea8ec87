package com.telsara.app.ui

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
            // Kinds 4 to 7 called four LiveRepository companion functions (filterByGroup,
            // filterByCategory, filterByCountry, filterByName over a LiveChannel list) that no file
            // declares; nothing in the app builds those kinds. They stand in
            // SwitchedBinaryFunctionLibraryParts.kt, out of the build.
            else -> Unit
        }
    }
}
