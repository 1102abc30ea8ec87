/*
 * Sends a tapped history entry one of two ways, chosen by kind.
 */
package com.telsara.app.ui

import androidx.lifecycle.lifecycleScope
import com.telsara.app.providers.SearchResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.channels.ParentalControl

class HistoryItemClickHandler(
    private val fragment: HistoryFragment,
    private val kind: Int
) : Function1<SearchResponse, Unit> {
    override fun invoke(response: SearchResponse) {
        when (this.kind) {
            0 -> {
                // Kind 0 passes the entry's restricted flag to ParentalControl.requirePin, along
                // with an action that runs DownloadRow in mode 3 for the entry.
                ParentalControl.requirePin(fragment.requireContext(), response.isRestricted, { DownloadRow(3, fragment, response).invoke() })
            }
            else -> {
                // Any other kind runs HistoryRefreshJob on the IO dispatcher inside the fragment's
                // lifecycleScope, which cancels the job when that lifecycle is destroyed.
                fragment.lifecycleScope.launch(Dispatchers.IO, block = HistoryRefreshJob(fragment, response, 0))
            }
        }
    }
}
