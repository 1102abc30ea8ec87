package com.telsara.app.model

import p6.b_2

/**
 * message may be null whatever valid is, and proxySecret defaults to null.
 */
data class VerifyResponse(
    @field:b_2("valid") val valid: Boolean,
    @field:b_2("message") val message: String?,
    @field:b_2("proxy_secret") val proxySecret: String? = null
)
