package com.telsara.app.providers

/**
 * One search result item built by the providers.
 */
data class SearchResponse(
    val title: String,
    val url: String,
    val type: TvType,
    var posterUrl: String? = null,
    var year: Int? = null,
    var rating: String? = null,
    var quality: String? = null,
    var progress: Int? = null,
    var subtitle: String? = null,
    var timeText: String? = null,
    var description: String? = null,
    var trailerUrl: String? = null,
    var genres: List<String>? = null,
    var providerName: String = "DirectMovieBoxProvider",
    var backdropUrl: String? = null,
    var isDownloaded: Boolean = false,
    var isRestricted: Boolean = false,
    /** Set on a browse grid row whose url the screen excludes; the row stays in the list. */
    var isExcluded: Boolean = false
)
