/*
 * Gson model of a verification result: a validity flag, an optional message and an optional
 * proxy_secret value.
 */
package com.telsara.app.model

import com.google.gson.annotations.SerializedName

data class VerifyResponse(
    @field:SerializedName("valid") val valid: Boolean,
    @field:SerializedName("message") val message: String?,
    @field:SerializedName("proxy_secret") val proxySecret: String? = null
)
