/*
 * A generic envelope pairs an integer code with a data payload of type T, which Gson can only
 * decode when given the full parameterised type.
 */
package com.telsara.app.model.live

import com.google.gson.annotations.SerializedName

data class NetflyResponse<T>(
    @field:SerializedName("code") val code: Int,
    @field:SerializedName("data") val data: T
)
