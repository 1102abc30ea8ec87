/*
 * Reads an item's watch history, then passes it with the item to ShowDetailsCoroutine on the main
 * dispatcher.
 */
package com.telsara.app.ui.home

import com.telsara.app.providers.SearchResponse
import com.telsara.app.ui.ShowDetailsCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend
        fun loadSearchItem(fragment: HomeFragment, item: SearchResponse) {
    // This lookup runs on the calling dispatcher, before the switch to Main.
    val watch = fragment.repository.getWatchHistory(item.url)
    withContext(Dispatchers.Main, ShowDetailsCoroutine(fragment, item, watch, null, 1))
}
