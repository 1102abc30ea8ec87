/*
 * Describes a channel read from JSON. Its group and streamUrl can be changed after parsing, and
 * isAdult is a nullable Int that defaults to 0.
 */
package com.telsara.app.model

import com.google.gson.annotations.SerializedName

data class Channel(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("logo") val logo: String?,
    @SerializedName("group") var group: String? = null,
    @SerializedName("stream_url") var streamUrl: String? = null,
    @SerializedName("is_adult") val isAdult: Int? = 0
)
