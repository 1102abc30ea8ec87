package com.telsara.app.model.live

import com.google.gson.annotations.SerializedName

/**
 * One server of a live channel, an entry of NetflyChannel.playUrlList. type 1 marks a turbo
 * server, 0 a plain one. The DRM data comes either as one key pair (drmKeyId, "kid:key" or a JSON
 * key set) or as separate kid and key values, with drmType and licenseUrl for Widevine.
 */
data class NetflyPlayUrl(
    @field:SerializedName("play_url") val playUrl: String?,
    @field:SerializedName("type") val type: Int,
    @field:SerializedName("sequence") val sequence: Int?,
    @field:SerializedName("quality") val quality: String?,
    @field:SerializedName("headers") val headers: Map<String, String>?,
    @field:SerializedName("use_p2p") val useP2P: Boolean,
    @field:SerializedName("drm_key_id") val drmKeyId: String?,
    @field:SerializedName("kid") val kid: String?,
    @field:SerializedName("key") val key: String?,
    @field:SerializedName("drm_type") val drmType: String?,
    @field:SerializedName("license_url") val licenseUrl: String?
) {
    /** The ClearKey key id, cleaned of backticks and quotes; null when absent or blank. */
    fun resolveKid(): String? = clean(kid)

    /** The ClearKey key, cleaned the same way; null when absent or blank. */
    fun resolveKey(): String? = clean(key)

    fun resolveDrmType(): String? = clean(drmType)

    fun resolveLicenseUrl(): String? = clean(licenseUrl)

    private fun clean(value: String?): String? =
        value?.replace("`", "")?.replace("\"", "")?.trim()?.takeIf { it.isNotEmpty() }
}
