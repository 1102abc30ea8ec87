/*
 * Fetches one page of TMDB multi-search results for the encoded query, parses them and applies
 * parental control filtering. A missing response yields an empty list.
 */
package com.telsara.app.providers

import android.net.Uri

suspend fun TmdbProvider.searchPaged(query: String, page: Int): List<SearchResponse> {
    val encoded = Uri.encode(query)
    val path = "/search/multi?query=$encoded&include_adult=false&page=$page"
    val text = doGet(path) ?: return emptyList()
    val results = parseTmdbResults(text)
    return results.applyParentalControl()
}
