/*
 * Carries one match update: id, time text, status code and optional ht_match.
 */
package com.telsara.app.model

import com.google.gson.annotations.SerializedName

data class LiveMatchUpdate(
    @SerializedName("id") val id: Long,
    @SerializedName("time") val time: String?,
    @SerializedName("status") val status: Int,
    @SerializedName("ht_match") val htMatch: Long?
)
