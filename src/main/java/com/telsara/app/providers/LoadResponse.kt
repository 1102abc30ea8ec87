/*
 * Holds the details of one loaded media item: the title, url, type and episode list are fixed at
 * construction, while every other field is a nullable var that can be set or changed afterwards.
 */
package com.telsara.app.providers

/** Contains media details. */
data class LoadResponse(
    val title: String,
    val url: String,
    val type: TvType,
    val episodes: List<Episode>,
    var data: String? = null,
    var posterUrl: String? = null,
    var year: Int? = null,
    var plot: String? = null,
    var tags: List<String>? = null,
    var score: String? = null,
    var actors: List<ActorData>? = null,
    var recommendations: List<SearchResponse>? = null,
    var duration: String? = null,
    var country: String? = null,
    var audioLanguages: List<String>? = null,
    var subtitleLanguages: String? = null,
    var corner: String? = null,
    var trailerUrl: String? = null
) {
    /**
     * Sets trailerUrl to the given value, overwriting any earlier trailer; passing null clears it.
     */
    fun addTrailer(trailerUrl: String?, replace: Boolean = false) {
        this.trailerUrl = trailerUrl
    }
}
