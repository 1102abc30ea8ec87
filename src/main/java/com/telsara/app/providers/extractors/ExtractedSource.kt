/*
 * The source and subtitle shapes that AnimeXExtractor's own extract/extractWithAbsolute pair hands
 * to its suspend callbacks: a playable URL with its quality, referer, label and headers, and a
 * subtitle URL with its language.
 */
package com.telsara.app.providers.extractors

data class ExtractedSource(
    val url: String,
    val quality: Int,
    val referer: String,
    val providerName: String,
    val headers: Map<String, String> = emptyMap()
)

data class ExtractedSubtitle(
    val url: String,
    val language: String
)
