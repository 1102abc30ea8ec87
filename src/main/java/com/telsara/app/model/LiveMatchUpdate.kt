/*
 * Carries one match update: id, time text, status code and optional ht_match.
 */
package com.telsara.app.model

data class LiveMatchUpdate(
    @com.google.gson.annotations.SerializedName("id") val id: Long,
    @com.google.gson.annotations.SerializedName("time") val time: String?,
    @com.google.gson.annotations.SerializedName("status") val status: Int,
    @com.google.gson.annotations.SerializedName("ht_match") val htMatch: Long?
)
