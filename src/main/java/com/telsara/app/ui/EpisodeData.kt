/*
 * Immutable value for one episode: number, title and data string.
 */
package com.telsara.app.ui

data class EpisodeData(
        val episodeNumber: Int,
        val title: String,
        val data: String
)
