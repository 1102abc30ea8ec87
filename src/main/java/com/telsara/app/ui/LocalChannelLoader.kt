/*
 * Loads the activity's current channel into the shared live player as a suspending function.
 * Headers come from the channel and server indexes, an optional token is fetched and added to both
 * the URL and the headers, and the channel's DRM fields are read from parallel lists. If the
 * shared player already holds this channel id, only the view and listener are reattached.
 * Otherwise a media source is built and played. Both paths end by refreshing the channel list,
 * title, server tint, details, favourite state and list scroll.
 */
package com.telsara.app.ui

import android.util.Log
import android.view.View
import app.channels.LivePlayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalChannelLoader(
    private val activity: LocalPlayerActivity,
    private val initialUrl: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val act = activity
        act.isChannelSwitching = false
        // Headers are indexed by channel and then by server; a missing entry at either level gives
        // an empty map instead of an exception.
        var headers = act.channelHeaders.getOrNull(act.currentChannelIndex)?.getOrNull(act.currentServerIndex) ?: emptyMap()
        var url = initialUrl
        var token: String? = null
        if (act.isOzTvDomain(url)) {
            // The fetch runs on the IO dispatcher, and its result is cast to String?, so a null
            // result leaves the URL and headers unchanged.
            token = withContext(Dispatchers.IO, TokenFetchCoroutine(2)) as String?
        }
        if (token != null) {
            // The token joins an existing query or starts a new one, e.g. "a?x=1" becomes
            // "a?x=1&token=T" and "a" becomes "a?token=T".
            if (url.contains("?")) {
                url = url + "&token=" + token
            } else {
                url = url + "?token=" + token
            }
            // The map is copied so that the entry held in channelHeaders is not modified.
            val newHeaders = headers.toMutableMap()
            newHeaders["X-Auth-Token"] = token
            headers = newHeaders
            Log.d("LocalPlayer", "Injected encoded X-Auth-Token for oz-tv URL")
        }
        // -1 is used when the channel has no id, and each DRM field is null when its list is
        // shorter than the channel index.
        val currentChannelId = act.channelIds.getOrNull(act.currentChannelIndex) ?: -1
        val drmKeyId = act.channelDrmKeyIds.getOrNull(act.currentChannelIndex)
        val drmKid = act.channelDrmKids.getOrNull(act.currentChannelIndex)
        val drmKey = act.channelDrmKeys.getOrNull(act.currentChannelIndex)
        val drmType = act.channelDrmTypes.getOrNull(act.currentChannelIndex)
        val drmLicenseUrl = act.channelDrmLicenseUrls.getOrNull(act.currentChannelIndex)
        // The same channel is already loaded, so the media source is not rebuilt and playback
        // carries on; the spinner is hidden because nothing new has to load.
        if (LivePlayerManager.currentChannelId == currentChannelId && LivePlayerManager.mainPlayer != null) {
            LivePlayerManager.attachView(act.playerView, false)
            val existingPlayer = LivePlayerManager.mainPlayer
            existingPlayer?.addListener(act.playerListener)
            act.loadingSpinner.visibility = View.GONE
        } else {
            val mediaSource = act.buildMediaSourceForCurrentChannel(url, headers, drmKeyId, drmKid, drmKey, drmType, drmLicenseUrl)
            var existingPlayer = LivePlayerManager.mainPlayer
            LivePlayerManager.attachView(act.playerView, false)
            LivePlayerManager.play(act, url, currentChannelId, mediaSource)
            // The player is read again after play, so the listener goes on whatever instance is
            // the main player at that point.
            existingPlayer = LivePlayerManager.mainPlayer
            existingPlayer?.addListener(act.playerListener)
        }
        // These refresh steps run after both branches.
        act.setupChannelList()
        act.updatePlayerTitle()
        act.updateServerButtonTint()
        act.enrichChannelDetailsForCurrentChannel()
        act.checkFavoriteStatus()
        act.channelListView.scrollToPosition(act.currentChannelIndex)
    }
}
