/*
 * Decoded by Gson from JSON; id is a non-null Int, while title, content and the createdAt text may
 * be null.
 */
package com.telsara.app.model.live

import com.google.gson.annotations.SerializedName

data class NetflyNotification(
    @field:SerializedName("id") val id: Int,
    @field:SerializedName("title") val title: String?,
    @field:SerializedName("content") val content: String?,
    @field:SerializedName("created_at") val createdAt: String?
)
