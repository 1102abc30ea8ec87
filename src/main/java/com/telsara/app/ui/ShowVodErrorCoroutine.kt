/*
 * Shows an exception's message in the VodBrowseFragment error view and does nothing once the
 * fragment is detached. Mode 0 also hides the skeleton loader, and other modes leave it as is.
 */
package com.telsara.app.ui

import android.view.View
import kotlinx.coroutines.CoroutineScope

class ShowVodErrorCoroutine(
    val fragment: VodBrowseFragment,
    val error: Exception,
    val mode: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (!fragment.isAdded) return

        when(mode) {
            0 -> {
                fragment.skeletonLayout.hide()
            }
            1 -> {}
        }

        fragment.tvError.visibility = View.VISIBLE
        fragment.tvError.text = "Error: ${error.message}"
    }
}
