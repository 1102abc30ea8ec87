package com.telsara.app.ui

import androidx.lifecycle.lifecycleScope
import app.channels.ParentalControl
import com.telsara.app.providers.SearchResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Mode 0 opens the item. Any other mode processes it as a favorite on the IO dispatcher.
 */
class FavoritesItemHandler(
    private val fragment: FavoritesFragment,
    private val mode: Int
) : (Any?) -> Unit {

    override operator fun invoke(response: Any?) {
        // Anything other than a SearchResponse, null included, throws ClassCastException.
        val item = response as SearchResponse
        if (mode == 0) {
            // Restricted items ask for the PIN first
            ParentalControl.requirePin(fragment.requireContext(), item.isRestricted) {
                // DownloadRow kind 2 opens a favorite: a live channel in the local player, anything
                // else on its details screen.
                DownloadRow(2, item, fragment).invoke()
            }
        } else {
            fragment.lifecycleScope.launch(Dispatchers.IO) {
                fragment.processFavorite(item)
            }
        }
    }
}
