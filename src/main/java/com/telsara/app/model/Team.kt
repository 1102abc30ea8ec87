/*
 * Gson model of a team name and logo, both optional.
 */
package com.telsara.app.model

import com.google.gson.annotations.SerializedName

data class Team(
    @field:SerializedName("name") val name: String?,
    @field:SerializedName("logo") val logo: String?
)
