/*
 * Gson model of a stream URL with optional user agent and headers, null when absent in JSON.
 */
package com.telsara.app.model

import com.google.gson.annotations.SerializedName

data class StreamInfo(
    @field:SerializedName("url") val url: String,
    @field:SerializedName("user_agent") val userAgent: String?,
    @field:SerializedName("headers") val headers: Map<String, String>?
)
