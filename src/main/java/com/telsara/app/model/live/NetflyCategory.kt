/*
 * Holds one category record decoded from JSON by Gson, with each property bound to its JSON key
 * through the field-level SerializedName annotation.
 */
package com.telsara.app.model.live

import com.google.gson.annotations.SerializedName

/**
 * Every field except name is nullable, so a key missing from the JSON leaves that field null; the
 * premium and adult flags are stored as integers.
 */
data class NetflyCategory(
    @field:SerializedName("category_id") val categoryId: Int?,
    @field:SerializedName("name") val name: String,
    @field:SerializedName("logo") val logo: String?,
    @field:SerializedName("logoUrl") val logoUrl: String?,
    @field:SerializedName("program_total") val programTotal: Int?,
    @field:SerializedName("category_property") val categoryProperty: String?,
    @field:SerializedName("is_premium") val isPremium: Int?,
    @field:SerializedName("is_adult") val isAdult: Int?,
    @field:SerializedName("index") val index: Int?
)
