/*
 * Maps a home-page row id to a TMDB endpoint, adds the page parameter and returns the filtered
 * results under the row's name. Ids that are neither known nor paths fall back to daily trending,
 * and a failed fetch gives an empty response.
 */
package com.telsara.app.providers

suspend fun TmdbProvider.getMainPageBody(request: MainPageRequest, page: Int): HomePageResponse {
    val rawId = request.data.substringBefore(";")
    val url = when (rawId) {
        "1|1" -> "/movie/popular"
        "1|2" -> "/tv/popular"
        "1|8434602210994128512", "1|1006" -> "/discover/tv?with_genres=16&with_original_language=ja&sort_by=popularity.desc"
        "BANNER" -> "/trending/all/day"
        else -> {
            if (rawId.startsWith("/")) rawId else "/trending/all/day"
        }
    }
    val urlWithPage = if (url.contains("?")) {
        "$url&page=$page"
    } else {
        "$url?page=$page"
    }
    val json = doGet(urlWithPage) ?: return HomePageResponse(emptyList())
    val parsed = parseTmdbResults(json)
    return HomePageResponse(applyParentalControl(parsed), request.name)
}
