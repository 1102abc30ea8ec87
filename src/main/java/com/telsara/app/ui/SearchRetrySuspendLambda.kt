/*
 * Handles a failed search page load for SearchFragment only if the failure still matches the
 * fragment's current request, filter and page; stale failures change nothing beyond the skeleton.
 * Like the other SuspendLambda bodies, invoke builds a fresh copy through create and returns the
 * Unit from invokeSuspend.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.telsara.app.ui

import android.view.View
import com.telsara.app.R
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class SearchRetrySuspendLambda(
    val fragment: SearchFragment,
    val requestId: Long,
    val filterId: Int,
    val page: Int,
    continuation: Continuation<Any?>?
) : SuspendLambda(2, continuation), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        return SearchRetrySuspendLambda(fragment, requestId, filterId, page, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        val c = create(scope, completion) as SearchRetrySuspendLambda
        return c.invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        if (!fragment.isAdded) return Unit

        val currentRequestId = fragment.requestCounter
        // Example: with requestId 5 and a counter of 5, but the page moved from 1 to 2, only the
        // skeleton is hidden. If the counter is 6, the method returns without touching the UI.
        if (requestId != currentRequestId || fragment.filterId != filterId || fragment.page != page) {
            if (requestId == currentRequestId) {
                fragment.skeletonLayout.hide()
            }
            return Unit
        }

        fragment.skeletonLayout.hide()
        // A failed later page keeps the rows already shown and only clears loadingMore. A failed
        // first page hides the list and shows the failure empty state.
        if (page > 1) {
            fragment.loadingMore = false
            return Unit
        }
        fragment.recyclerView.visibility = View.GONE
        fragment.showEmptyState(
            R.string.empty_search_failed_title,
            R.string.empty_search_failed_subtitle,
            false
        )
        fragment.loadingMore = false
        return Unit
    }
}
