package com.telsara.app.model

import p6.b_2

/**
 * Only versionCode, versionName and url lack defaults. required defaults to false, and every other
 * flag or extra defaults to null.
 */
data class UpdateInfo(
    @field:b_2("versionCode") val versionCode: Int,
    @field:b_2("versionName") val versionName: String,
    @field:b_2("url") val url: String,
    @field:b_2("required") val required: Boolean = false,
    @field:b_2("blocked") val blocked: Boolean? = null,
    @field:b_2("blockedMessage") val blockedMessage: String? = null,
    @field:b_2("fakeVersionCodes") val fakeVersionCodes: List<Int>? = null,
    @field:b_2("versionMap") val versionMap: Map<String, String>? = null,
    @field:b_2("isFakeDetected") val isFakeDetected: Boolean? = null,
    @field:b_2("fakeDetectReason") val fakeDetectReason: String? = null,
    @field:b_2("release_notes") val releaseNotes: String? = null
)
