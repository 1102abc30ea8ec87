/*
 * Runs as a suspend block that builds a media source from the stream details, hands it to the
 * shared live player and points the fragment's inline player at it. The channel id comes from the
 * fragment's current list by index. Any exception hides the inline progress bar and, unless
 * inlineOnly is set, opens fullscreen playback instead.
 */
package com.telsara.app.ui

import android.view.View
import androidx.media3.exoplayer.source.MediaSource
import com.telsara.app.model.Channel
import kotlinx.coroutines.CoroutineScope
import app.channels.LivePlayerManager
import app.channels.MediaSourceBuilder

internal class InlinePlayerLoader(
    private val channelName: String,
    private val headers: Map<String, String>,
    private val streamUrl: String,
    private val title: String,
    private val referer: String,
    private val userAgent: String,
    private val cookie: String,
    private val useCache: Boolean,
    private val fragment: CategoriesFragment,
    private val channelIndex: Int,
    private val inlineOnly: Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val f = fragment
        try {
            val loadSyncMedia = MediaSourceBuilder.buildMediaSource(channelName, headers, streamUrl, title, referer, userAgent, cookie, useCache, true)
            // An index past the end of the list yields null here, so the id becomes -1.
            val item = f.currentChannels.getOrNull(channelIndex) as Channel?
            val channelId = item?.id ?: -1
            // With no context the block returns quietly after the source is built, so the catch
            // path and its fullscreen fallback are not reached.
            val ctx = f.context ?: return
            val pv = f.inlinePlayerView
            if (pv != null) LivePlayerManager.detachView(pv)
            LivePlayerManager.play(ctx, channelName, channelId, loadSyncMedia as MediaSource)
            f.inlinePlayer = LivePlayerManager.mainPlayer
            f.inlinePlayerView?.showController()
        } catch (e: Exception) {
            val pb = f.inlinePlayerProgress
            pb?.visibility = View.GONE
            if (!inlineOnly) {
                f.openFullscreen()
            }
        }
    }
}
