/*
 * Wraps a payload of any type T under the JSON key data.
 */
package com.telsara.app.model

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("data") val data: T
)
