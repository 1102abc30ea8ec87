/*
 * Holds the server's reply to an action as Gson parses it, with each JSON key mapped to a Kotlin
 * property by @SerializedName, so property names such as adsMode differ from their wire keys.
 */
package com.telsara.app.model

import com.google.gson.annotations.SerializedName

/**
 * Only activationRequired and message have no Kotlin default. The webview countdown is in seconds
 * while the ad interval is in milliseconds, and the banner data arrives as separate nullable
 * strings.
 */
data class ActionResponse(
    @SerializedName("activation_required") val activationRequired: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("ads") val adsMode: Int = 0,
    @SerializedName("inmobi_interstitial") val inmobiInterstitialId: String? = null,
    @SerializedName("webview_url")val webviewUrl: String? = null,
    @SerializedName("webview_countdown_seconds") val webviewCountdownSeconds: Int? = null,
    @SerializedName("ad_interval_ms") val adIntervalMs: Long? = null,
    @SerializedName("banner_title") val bannerTitle: String? = null,
    @SerializedName("banner_desc") val bannerDesc: String? = null,
    @SerializedName("banner_url") val bannerUrl: String? = null,
    @SerializedName("banner_image") val bannerImage: String? = null,
    @SerializedName("banner_code") val bannerCode: String? = null,
    @SerializedName("banner_html") val bannerHtml: String? = null,
    @SerializedName("banner_adsurl") val bannerAdsUrl: String? = null,
    @SerializedName("proxy_secret") val proxySecret: String? = null,
    @SerializedName("fallbackliveurl") val fallbackLiveUrl: String? = null,
    @SerializedName("turbowork") val turboWork: Boolean? = true
)
