package com.telsara.app.model.live

import p6.b_2

/**
 * A generic wrapper that pairs a non-null Int code with a payload of type T.
 */
data class NetflyResponse<T>(
    @field:b_2("code") val code: Int,
    @field:b_2("data") val data: T
)
