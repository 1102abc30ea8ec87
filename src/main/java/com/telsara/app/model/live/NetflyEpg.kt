/*
 * Holds one entry decoded from JSON by Gson; all five fields are nullable, so absent keys leave
 * them null.
 */
package com.telsara.app.model.live

import com.google.gson.annotations.SerializedName

/**
 * The start and end times are kept as raw Long values with no conversion.
 */
data class NetflyEpg(
    @field:SerializedName("id") val id: Int?,
    @field:SerializedName("channel_id") val channelId: Int?,
    @field:SerializedName("name") val name: String?,
    @field:SerializedName("start_time") val startTime: Long?,
    @field:SerializedName("end_time") val endTime: Long?
)
