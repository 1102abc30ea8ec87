package com.telsara.app.model.live

import p6.b_2

/**
 * Every field is nullable, including startTime and endTime, so callers must null-check them.
 */
data class NetflyEpg(
    @field:b_2("id") val id: Int?,
    @field:b_2("channel_id") val channelId: Int?,
    @field:b_2("name") val name: String?,
    @field:b_2("start_time") val startTime: Long?,
    @field:b_2("end_time") val endTime: Long?
)
