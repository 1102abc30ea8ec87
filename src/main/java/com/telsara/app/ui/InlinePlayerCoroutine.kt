/*
 * Starts inline playback of a channel inside CategoriesFragment. It builds a media source, hands
 * it to the shared LivePlayerManager and keeps the manager's main player on the fragment. Any
 * exception while building or playing hides the inline spinner and, unless the attempt is
 * sequential, falls back to fullscreen.
 */
package com.telsara.app.ui

import android.view.View
import app.channels.LivePlayerManager
import app.channels.MediaSourceBuilder

suspend fun startInlinePlayer(
        url: String,
        headers: Map<String, String>,
        userAgent: String?,
        referer: String?,
        cookie: String?,
        drmScheme: String?,
        drmLicenseUrl: String?,
        isLiveStream: Boolean,
        fragment: CategoriesFragment,
        channelIndex: Int,
        isSequential: Boolean
) {
    try {
        val mediaSource = MediaSourceBuilder.buildMediaSource(url, headers, userAgent, referer, cookie, drmScheme, drmLicenseUrl, isLiveStream, true)
        // Channel at the given position, or -1 when the position is out of range
        val channelId = fragment.currentChannels.getOrNull(channelIndex)?.id ?: -1
        // A detached fragment has no context, so this returns quietly before the player is
        // touched.
        val ctx = fragment.getContext() ?: return
        fragment.inlinePlayerView?.let { LivePlayerManager.detachView(it) }
        LivePlayerManager.play(ctx, url, channelId, mediaSource)
        // Read after play, so the fragment keeps whatever player play left as the main one.
        fragment.inlinePlayer = LivePlayerManager.mainPlayer
        fragment.inlinePlayerView?.showController()
    } catch (e: Exception) {
        fragment.inlinePlayerProgress?.visibility = View.GONE
        if (!isSequential) {
            fragment.openFullscreen()
        }
    }
}
