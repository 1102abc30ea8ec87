/*
 * Sealed playback targets; every variant reduces to a legacyUrl string, letting callers that need
 * one identifier treat them alike.
 */
package com.telsara.app.model

sealed class PlaybackRef {
    abstract val legacyUrl: String

    data class Live(val categoryOrChannelId: String) : PlaybackRef() {
        override val legacyUrl: String
            get() = categoryOrChannelId
    }

    /**
     * legacyUrl is the decimal text of channelId, so 42 yields "42".
     */
    data class LiveChannel(val channelId: Int) : PlaybackRef() {
        override val legacyUrl: String
            get() = channelId.toString()
    }

    data class Vod(val contentId: String) : PlaybackRef() {
        override val legacyUrl: String
            get() = contentId
    }
}
