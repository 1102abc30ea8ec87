package com.telsara.app.model

import p6.b_2

/**
 * Only url is required. userAgent and headers may be null, so callers must handle their absence.
 */
data class StreamInfo(
    @field:b_2("url") val url: String,
    @field:b_2("user_agent") val userAgent: String?,
    @field:b_2("headers") val headers: Map<String, String>?
)
