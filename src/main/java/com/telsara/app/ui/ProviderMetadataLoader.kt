/*
 * Enriches each search result in place with plot, score, year and trailer URL from the provider,
 * loading one item at a time. It then passes the whole list to the fragment on the main thread. An
 * item whose load throws is passed on unchanged.
 */
package com.telsara.app.ui

import com.telsara.app.providers.SearchResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadProviderMetadata(fragment: VodBrowseFragment, searchResults: ArrayList<SearchResponse>) {
    val chunkData = ArrayList<SearchResponse>()
    
    for (item in searchResults) {
        try {
            val loadResponse = fragment.provider.load(item.url)
            item.description = loadResponse.plot
            item.rating = loadResponse.score
            item.year = loadResponse.year
            item.trailerUrl = loadResponse.trailerUrl
        } catch (e: Exception) {
            // A failed lookup keeps the item as it was
        }
        chunkData.add(item)
    }
    
    withContext(Dispatchers.Main) {
        fragment.updateCategoryItems(chunkData)
    }
}
