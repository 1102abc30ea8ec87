/*
 * Packs the details gathered while loading a title into a one-argument function. Given a
 * LoadResponse, it hands those details and the response to the movie helper when kind is 0, and to
 * the series helper for any other kind.
 */
package com.telsara.app.providers

import kotlin.jvm.internal.Ref

/**
 * Applies the details gathered in TmdbProvider.load to a [LoadResponse];
 * [kind] picks which of the two variants runs.
 */
class TmdbLoadCallback(
    val title: String?,
    val year: Int?,
    val plot: String?,
    val tags: ArrayList<*>?,
    val poster: String?,
    val actors: ArrayList<*>?,
    val recommendations: List<*>?,
    val backgroundPoster: String?,
    val contentRating: String?,
    val trailer: Ref.ObjectRef<*>,
    val kind: Int
) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val trailer = this.trailer
                val response = value as LoadResponse
                // The trailer is passed as its Ref holder, not as a value. The helper therefore
                // sees whatever the holder contains when it reads it, not what it held when this
                // callback was built.
                return `TmdbProvider$load$2`.applyMovieDetails(
                    title, year, plot, tags, poster, actors, recommendations,
                    backgroundPoster, contentRating, trailer, response
                )
            }
            else -> {
                val trailer = this.trailer
                val response = value as LoadResponse
                return `TmdbProvider$load$2`.applySeriesDetails(
                    title, year, plot, tags, poster, actors, recommendations,
                    backgroundPoster, contentRating, trailer, response
                )
            }
        }
    }
}
