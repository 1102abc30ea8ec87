package com.telsara.app.ui

/** A resolved stream source with its optional referer, language, type, quality and request headers */
data class ShortSource(
    val name: String,
    val url: String,
    val referer: String?,
    val lang: String?,
    val type: Int?,
    val quality: Int?,
    val headers: Map<*, *>?
)
