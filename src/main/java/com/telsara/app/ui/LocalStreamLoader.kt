/*
 * Starts or resumes live playback of a URL in LocalPlayerActivity on the shared LivePlayerManager
 * player. It takes headers and DRM data for the current channel and server index unless the URL
 * equals the stored fallback URL, adds a token for URLs that isOzTvDomain accepts, then either
 * re-attaches the player already playing the same channel and final URL or builds a new media
 * source and plays it. Being a suspend function it must run in a coroutine; the token fetch runs
 * on Dispatchers.IO.
 */
package com.telsara.app.ui

import android.content.Context
import android.util.Log
import android.view.View
import app.channels.LivePlayerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LocalPlayerActivity.loadLocalStream(url: String, isRetryAudio: Boolean) {
    isChannelSwitching = false
    streamUrl = url

    // The fallback URL is played without channel headers and DRM data
    val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    val fallbackStreamUrl = prefs.getString("fallback_live_url", null)

    var authToken: String? = null
    var customHeaders: Map<String, String> = mapOf()

    // A missing or empty stored fallback never matches, so such URLs always get channel headers
    // and DRM data.
    val isFallbackUrl = !fallbackStreamUrl.isNullOrEmpty() && url == fallbackStreamUrl

    // An index out of range at either level gives no headers instead of throwing.
    if (!isFallbackUrl) {
        // Retrieve custom headers mapped specifically to the active server index
        customHeaders = channelHeaders.getOrNull(currentChannelIndex)?.getOrNull(currentServerIndex) ?: mapOf()
    }

    if (isOzTvDomain(url)) {
        authToken = withContext(Dispatchers.IO) {
            TokenFetchCoroutine(0).invoke(this) as String?
        }
    }

    // Append auth token to the URL if present
    val finalUrl = if (authToken != null) {
        // With "a.m3u8?x=1" and token T the result is "a.m3u8?x=1&token=T"; with "a.m3u8" it is
        // "a.m3u8?token=T".
        val delimiter = if (url.contains("?")) "&token=" else "?token="
        url + delimiter + authToken
    } else {
        url
    }

    val mergedHeaders = customHeaders.toMutableMap()
    // The token goes both in the query string and in this header.
    if (authToken != null) {
        mergedHeaders["X-Auth-Token"] = authToken

        Log.d("LocalPlayer", "Injected encoded X-Auth-Token for oz-tv URL")
    }

    // Build target MediaSource and attach to persistent LivePlayerManager
    val targetCid = channelIds.getOrElse(currentChannelIndex) { -1 }

    // Each DRM value is null for the fallback URL or when the channel index is past the end of its
    // list; targetCid above is -1 in that case.
    val eventDrmKeyId = if (isFallbackUrl) null else channelDrmKeyIds.getOrNull(currentChannelIndex)
    val eventDrmKid = if (isFallbackUrl) null else channelDrmKids.getOrNull(currentChannelIndex)
    val eventDrmKey = if (isFallbackUrl) null else channelDrmKeys.getOrNull(currentChannelIndex)
    val eventDrmType = if (isFallbackUrl) null else channelDrmTypes.getOrNull(currentChannelIndex)
    val eventDrmLicenseUrl = if (isFallbackUrl) null else channelDrmLicenseUrls.getOrNull(currentChannelIndex)

    // The match uses finalUrl, so a token that differs from the one in use forces a new media
    // source; the spinner is hidden here because no new load starts.
    if (LivePlayerManager.currentChannelId == targetCid && LivePlayerManager.currentUrl == finalUrl && LivePlayerManager.mainPlayer != null) {
        // Re-attach the player that already plays this stream
        LivePlayerManager.attachView(playerView, false)
        LivePlayerManager.mainPlayer?.addListener(playerListener)
        loadingSpinner.visibility = View.GONE
    } else {
        // isRetryAudio is used only here, passed through to the media source builder.
        val mediaSource = buildMediaSourceForCurrentChannel(
            finalUrl, mergedHeaders, eventDrmKeyId, eventDrmKid, eventDrmKey, eventDrmType, eventDrmLicenseUrl, isRetryAudio
        )

        LivePlayerManager.attachView(playerView, false)
        LivePlayerManager.play(this, finalUrl, targetCid, mediaSource)
        LivePlayerManager.mainPlayer?.addListener(playerListener)
    }
}
