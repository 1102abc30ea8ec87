package com.telsara.app.ui.home

import app.db.tasks.addFavorite
import app.db.tasks.getAllFavorites
import app.db.tasks.isFavorite
import app.db.tasks.removeFavorite
import androidx.lifecycle.lifecycleScope
import app.channels.ParentalControl
import com.telsara.app.providers.SearchResponse
import com.telsara.app.providers.TvType
import com.telsara.app.ui.DownloadRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Click handler for home row items, with the behaviour chosen by caseIndex. Cases 1, 3 and 5 all
 * open the item (HomeFragment.openItem); a live item's details are its channel, found through
 * HomeFragment.findFavoriteChannel.
 */
class HomeItemClickHandler(private val fragment: HomeFragment, private val caseIndex: Int) :
        (SearchResponse) -> Unit {
    override fun invoke(item: SearchResponse) {
        when (caseIndex) {
                0 -> {
                    // Restricted items are routed through the PIN check before DownloadRow kind 7
                    // runs.
                    ParentalControl.requirePin(
                            fragment.requireContext(),
                            item.isRestricted,
                            { DownloadRow(0x7, item, fragment).invoke() }
                    )
                }
                1 -> {
                    fragment.openItem(item)
                }
                2 -> {
                    // Toggle the favorite state, then refresh the hero row selection
                    fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        if (fragment.watchHistory.isFavorite(item.url)) {
                            fragment.watchHistory.removeFavorite(item.url)
                        } else {
                            fragment.watchHistory
                                    .addFavorite(
                                            item.url,
                                            item.title,
                                            item.posterUrl,
                                            item.type,
                                            item.providerName
                                    )
                        }
                        // Rereads the stored favorites after the toggle, so the hero selection
                        // reflects the saved state.
                        val favs = fragment.watchHistory.getAllFavorites()
                        val favUrls = favs.map({ it.contentId }).toSet()
                        // Adapter updates must happen on the main thread.
                        withContext(Dispatchers.Main, { updateHeroSelection(fragment, favUrls) })
                    }
                }
                3 -> {
                    fragment.openItem(item)
                }
                4 -> {
                    // Live items look up their channel, and everything else opens directly.
                    if (item.type == TvType.Live) fragment.findFavoriteChannel(item)
                    else fragment.openItem(item)
                }
                5 -> {
                    fragment.openItem(item)
                }
                else -> {
                    if (item.type == TvType.Live) {
                        fragment.findFavoriteChannel(item)
                    } else {
                        fragment.openItem(item)
                    }
                }
            }
    }

}
