/*
 * Chooses how the VOD player starts: a current URL initializes the player, and otherwise a cached
 * movie URL or an error is used.
 */
package com.telsara.app.ui

import playback.PlaybackState

class VodStartupAction(
    private val activity: VodPlayerActivity,
    private val autoStart: Boolean,
    private val requestedUrl: String?,
) : () -> Unit {

    override fun invoke() {
        val url = activity.currentUrl
        if (url.isNullOrEmpty()) {
            val cached = PlaybackState.movieUrl
            // With autoStart on and no URL, nothing happens.
            if (!autoStart) {
                // The cached URL is used only when it is non-empty and differs from the requested
                // one; series titles get no error.
                if (cached.isNotEmpty() && cached != requestedUrl?.toString()) {
                    activity.loadStream(cached)
                } else if (!activity.isSeries) {
                    activity.showError("No stream data provided")
                }
            }
        } else {
            activity.initializePlayer()
        }
    }
}
