/*
 * Gson model of an update descriptor: version code, name and download url, plus optional required,
 * blocked-with-message and flagged-version fields.
 */
package com.telsara.app.model

import com.google.gson.annotations.SerializedName

/**
 * Gson does not run these Kotlin defaults, but absent keys still come out false or null through
 * plain JVM field defaults.
 */
data class UpdateInfo(
    @field:SerializedName("versionCode") val versionCode: Int,
    @field:SerializedName("versionName") val versionName: String,
    @field:SerializedName("url") val url: String,
    @field:SerializedName("required") val required: Boolean = false,
    @field:SerializedName("blocked") val blocked: Boolean? = null,
    @field:SerializedName("blockedMessage") val blockedMessage: String? = null,
    @field:SerializedName("fakeVersionCodes") val fakeVersionCodes: List<Int>? = null,
    @field:SerializedName("versionMap") val versionMap: Map<String, String>? = null,
    @field:SerializedName("isFakeDetected") val isFakeDetected: Boolean? = null,
    @field:SerializedName("fakeDetectReason") val fakeDetectReason: String? = null,
    @field:SerializedName("release_notes") val releaseNotes: String? = null
)
