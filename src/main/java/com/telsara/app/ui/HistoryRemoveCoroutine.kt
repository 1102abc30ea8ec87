/*
 * Reacts to the outcome of removing a history item, with the branch fixed by caseIndex. Case 0
 * confirms the removal with a toast and reloads the history; any other value hides the skeleton,
 * shows the error text and hides the empty-state layout.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.Toast
import com.telsara.app.R
import kotlinx.coroutines.CoroutineScope

class HistoryRemoveCoroutine(
    private val caseIndex: Int,
    private val fragment: HistoryFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (caseIndex) {
            // If the fragment has no context, neither the toast nor the reload happens.
            0 -> fragment.getContext()?.let { ctx ->
                Toast.makeText(ctx, R.string.msg_item_removed, Toast.LENGTH_SHORT).show()
                fragment.loadHistory()
            }
            else -> {
                val skeleton = fragment.skeletonLayout
                skeleton.hide()
                val errTv = fragment.tvError
                errTv.visibility = View.VISIBLE
                val emptyLt = fragment.layoutEmptyState
                emptyLt.visibility = View.GONE
            }
        }
    }
}
