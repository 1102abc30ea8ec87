/*
 * Carries one match update: id, time text, status code and optional ht_match.
 */
package com.telsara.app.model

data class LiveMatchUpdate(
    @r6.b_2("id") val id: Long,
    @r6.b_2("time") val time: String?,
    @r6.b_2("status") val status: Int,
    @r6.b_2("ht_match") val htMatch: Long?
)
