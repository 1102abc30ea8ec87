package com.telsara.app.providers

import android.util.Log

/**
 * The details that the MovieBox providers (MovieBoxProvider, DirectMovieBoxProvider) put on a
 * movie's or a series' LoadResponse in its init block; tag names the provider in the log. The
 * lists come as the decompiled init blocks hold them and are cast to their element types.
 */
@Suppress("UNCHECKED_CAST")
internal fun applyLoadDetails(
    tag: String, title: String?, year: Int?, plot: String?, tags: List<*>?, duration: Int?, actors: List<*>?,
    recommendations: List<*>?, posterUrl: String?, trailerUrl: String?, audioLanguages: List<*>?,
    country: String?, corner: String?, score: String?, response: LoadResponse
) {
    Log.d(tag, "Details for $title")
    response.year = year
    response.plot = plot
    response.tags = tags as List<String>?
    response.duration = duration?.takeIf { it > 0 }?.let { "${it / 60} min" }
    response.actors = actors as List<ActorData>?
    response.recommendations = recommendations as List<SearchResponse>?
    response.posterUrl = posterUrl
    response.addTrailer(trailerUrl)
    response.audioLanguages = audioLanguages as List<String>?
    response.country = country
    response.corner = corner
    response.score = score
}
