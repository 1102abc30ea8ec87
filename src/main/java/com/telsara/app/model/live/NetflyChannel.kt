package com.telsara.app.model.live

import com.google.gson.annotations.SerializedName

/**
 * A live channel as the live API lists it (live/channels/list, live/channels/hot). A channel
 * belongs to one category (categoryId) or to several (categoryIds); its servers are in
 * playUrlList, and turboUrl, when set, is its turbo stream.
 */
data class NetflyChannel(
    @field:SerializedName("id") val id: Int,
    @field:SerializedName("name") val name: String,
    @field:SerializedName("logo") val logo: String?,
    @field:SerializedName("category_id") val categoryId: Int?,
    @field:SerializedName("category_ids") val categoryIds: List<Int>?,
    @field:SerializedName("category_property") val categoryProperty: String?,
    @field:SerializedName("turbo_url") val turboUrl: String?,
    @field:SerializedName("play_url_list") val playUrlList: List<NetflyPlayUrl>?,
    @field:SerializedName("is_adult") val isAdult: Int?
) {
    /** True when the channel is in the category, as its categoryId or one of its categoryIds. */
    fun hasCategory(id: Int): Boolean = categoryId == id || categoryIds?.contains(id) == true
}
