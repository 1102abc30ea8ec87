package com.telsara.app.ui

/**
 * Only name and url are required. Every other field may be null.
 */
data class VodSource(
    val name: String,
    val url: String,
    val referer: String?,
    val lang: String?,
    val type: Int?,
    val quality: Int?,
    val headers: Map<String, String>?,
    // The provider the link came from (ExtractorLink.source), read by isMovieBoxSource
    val provider: String? = null,
    // The source label shown for the link and used to order sources of equal quality
    val sourceName: String? = null,
)
