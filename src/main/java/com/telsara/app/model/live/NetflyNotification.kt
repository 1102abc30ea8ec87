package com.telsara.app.model.live

import p6.b_2

/**
 * Only id is non-null; createdAt stays a String, not a parsed time.
 */
data class NetflyNotification(
    @field:b_2("id") val id: Int,
    @field:b_2("title") val title: String?,
    @field:b_2("content") val content: String?,
    @field:b_2("created_at") val createdAt: String?
)
