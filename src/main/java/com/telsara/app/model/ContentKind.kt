/*
 * Maps content kinds to and from provider TvType values, with several TvTypes folding into one
 * kind.
 */
package com.telsara.app.model

import com.telsara.app.providers.TvType

enum class ContentKind {
    MOVIE, SERIES, LIVE, EVENT;

    fun toTvType(): TvType = when (this) {
        MOVIE -> TvType.Movie
        SERIES -> TvType.TvSeries
        LIVE -> TvType.Live
        // Converting back gives LIVE, so an EVENT does not survive a round trip through TvType.
        EVENT -> TvType.Live
    }

    companion object {
        /** TvType.Anime and TvType.AsianDrama are treated as series. */
        fun fromTvType(type: TvType): ContentKind = when (type) {
            TvType.Movie -> MOVIE
            TvType.TvSeries, TvType.Anime, TvType.AsianDrama -> SERIES
            TvType.Live -> LIVE
        }
    }
}
