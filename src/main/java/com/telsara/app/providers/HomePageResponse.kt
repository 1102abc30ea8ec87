/*
 * Holds one named row of search results returned for a main-page section.
 */
package com.telsara.app.providers

data class HomePageResponse(
    val items: List<SearchResponse>,
    val name: String = ""
)
