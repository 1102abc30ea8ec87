package com.telsara.app.model

import p6.b_2

/**
 * Both name and logo are nullable, so display code needs its own fallback.
 */
data class Team(
    @field:b_2("name") val name: String?,
    @field:b_2("logo") val logo: String?
)
