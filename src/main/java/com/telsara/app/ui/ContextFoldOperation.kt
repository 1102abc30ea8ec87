package com.telsara.app.ui

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * operationId picks the operation; arguments are cast unchecked, so a wrong type throws
 * ClassCastException.
 */
@Suppress("UNCHECKED_CAST")
public class ContextFoldOperation(
    private val operationId: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (operationId) {
            // Ids 0 and 1 ignore both arguments and return Unit.
            0 -> {
                Unit
            }
            1 -> {
                Unit
            }
            2 -> {
                val i1 = p1 as String
                val element = p2 as CoroutineContext.Element
                // Joins elements with ", "; an empty accumulator gives the first element alone.
                if (i1.isEmpty()) element.toString() else "$i1, $element"
            }
            3 -> {
                val acc = p1 as CoroutineContext
                val element = p2 as CoroutineContext.Element
                // Taking the key out first makes a later element replace an earlier one with the
                // same key.
                val removed = acc.minusKey(element.key)
                if (removed === EmptyCoroutineContext) {
                    element
                } else {
                    // The interceptor is always kept as the last element
                    val interceptor = removed[ContinuationInterceptor]
                    if (interceptor == null) {
                        removed + element
                    } else {
                        val left = removed.minusKey(ContinuationInterceptor)
                        if (left === EmptyCoroutineContext) element + interceptor else left + element + interceptor
                    }
                }
            }
            // Ids 4 to 7 called LiveRepository functions (filterList, sortList, mergeList,
            // groupList) that no file declares; nothing in the app builds those ids. They stand in
            // ContextFoldOperationLibraryParts.kt, out of the build.
            else -> Unit
        }
    }
}
