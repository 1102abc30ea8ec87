/*
 * Describes a category read from JSON. Its logo and icon can be reassigned after parsing.
 */
package com.telsara.app.model

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("logo") var logo: String?,
    @SerializedName("icon") var icon: String?,
    @SerializedName("child_count") val childCount: Int = 0
)
