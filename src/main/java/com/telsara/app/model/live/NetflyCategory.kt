package com.telsara.app.model.live

import p6.b_2

/**
 * Only name is non-null; the isPremium and isAdult flags are nullable Ints, not Booleans.
 */
data class NetflyCategory(
    @field:b_2("category_id") val categoryId: Int?,
    @field:b_2("name") val name: String,
    @field:b_2("logo") val logo: String?,
    @field:b_2("logoUrl") val logoUrl: String?,
    @field:b_2("program_total") val programTotal: Int?,
    @field:b_2("category_property") val categoryProperty: String?,
    @field:b_2("is_premium") val isPremium: Int?,
    @field:b_2("is_adult") val isAdult: Int?,
    @field:b_2("index") val index: Int?
)
