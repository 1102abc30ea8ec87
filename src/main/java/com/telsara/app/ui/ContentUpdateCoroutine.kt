/*
 * Delivers search results to a SearchFragment and resumes the suspended caller with newList. It
 * fills the fragment's items, searchChannels and resultCache, keyed by the channel id as text. A
 * detached fragment is left untouched and the caller gets an empty list. A continuation that is no
 * longer active is never resumed.
 */
package com.telsara.app.ui

import com.telsara.app.model.Channel
import com.telsara.app.providers.SearchResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

fun updateSearchResults(
    fragment: SearchFragment,
    continuation: CancellableContinuation<Any>,
    channels: List<Channel>?,
    searchResults: List<Channel>,
    newList: ArrayList<SearchResponse>
) {
    val items = fragment.items
    val searchChannels = fragment.searchChannels
    
    if (!fragment.isAdded) {
        if (continuation.isActive) {
            continuation.resume(emptyList<Any>())
            return
        }
        return
    }
    
    if (!continuation.isActive) return
    
    items.clear()
    if (channels != null) {
        items.addAll(channels)
    }
    
    searchChannels.clear()
    searchChannels.addAll(searchResults)
    for (channel in searchResults) {
        fragment.resultCache[channel.id.toString()] = channel
    }
    
    continuation.resume(newList)
}
