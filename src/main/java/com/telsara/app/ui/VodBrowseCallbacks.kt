package com.telsara.app.ui

import androidx.lifecycle.lifecycleScope
import com.telsara.app.MainActivity
import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.movies.VodCategoryFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.channels.ParentalControl
import app.vod.CategoryChip
import app.vod.VodFilterState

/** Result callbacks of the VOD browse screen, one per [actionType]. */
class VodBrowseCallbacks(
    val fragment: VodBrowseFragment,
    val actionType: Int,
) : (Any?) -> Unit {
    /**
     * arg's type follows actionType: SearchResponse for 0 to 2, CategoryChip for 3, String
     * otherwise. A mismatched arg throws ClassCastException.
     */
    override fun invoke(arg: Any?) {
        when (actionType) {
            0 -> {
                val response = arg as SearchResponse
                ParentalControl.requirePin(
                    fragment.requireContext(),
                    response.isRestricted,
                ) {
                    // Passed as the callback, so playback happens only if requirePin invokes it.
                    fragment.playContent(response)
                }
            }
            // Details load off the main thread. Actions 1 and 2 differ only in chooseBest.
            1 -> fragment.lifecycleScope.launch(Dispatchers.IO) {
                fragment.loadDetailsAndPlay(arg as SearchResponse, chooseBest = false)
            }
            2 -> fragment.lifecycleScope.launch(Dispatchers.IO) {
                fragment.loadDetailsAndPlay(arg as SearchResponse, chooseBest = true)
            }
            3 -> {
                val chip = arg as CategoryChip
                // The channel id is the base query: a network chip with id 5 on channel "q" gives
                // "q;network=5".
                val filter = (if (chip.isNetwork) "network=" else "genre=") + chip.id
                val query = "${fragment.channelId};$filter"
                val categoryFragment = VodCategoryFragment.newInstance(chip.name, query)
                (fragment.activity as? MainActivity)?.showFragment(categoryFragment, true)
            }
            else -> {
                fragment.sortLabel = arg as String
                val state = fragment.pagingState
                // The other filter fields are kept. Only the sort changes, then the list reloads
                // from the start (loadData(true) drops the channel's cached pages).
                fragment.pagingState = VodFilterState(
                    state.type, state.genre, state.country, state.year,
                    sort = fragment.sortLabel, classify = state.classify,
                )
                fragment.loadData(true)
            }
        }
    }
}
