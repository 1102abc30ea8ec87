/*
 * Holds process-wide playback state in mutable singleton fields that callers assign: one list per
 * attribute for live channels, plus the current stream data and episodes. Nothing here ties the
 * list lengths together, so a writer must fill every list it uses in the same channel order.
 */
package com.telsara.app.util

import com.telsara.app.providers.Episode

object PlaylistManager {
    var liveChannelUrls: List<String> = emptyList()
    var liveChannelNames: List<String> = emptyList()
    var liveChannelLogos: List<String> = emptyList()
    var liveChannelIds: List<Int> = emptyList()
    var liveChannelServerLists: List<List<String>> = emptyList()
    var liveChannelServerLabels: List<List<String>> = emptyList()
    var liveChannelTurboUrls: List<String> = emptyList()
    var liveChannelHeaders: List<List<Map<String, String>>> = emptyList() // Headers per server
    var liveChannelDrmKeyIds: List<String> = emptyList()
    var liveChannelDrmKids: List<String> = emptyList()
    var liveChannelDrmKeys: List<String> = emptyList()
    var liveChannelUseP2P: List<List<Boolean>> = emptyList()

    var currentStreamData: String = ""
    var currentEpisodes: List<Episode> = emptyList()

    /**
     * Resets all twelve live lists but leaves currentStreamData and currentEpisodes unchanged. It
     * assigns new empty lists instead of changing the old ones, so a reader holding an earlier
     * list keeps its contents.
     */
    fun clearLivePlaylist() {
        liveChannelUrls = emptyList()
        liveChannelNames = emptyList()
        liveChannelLogos = emptyList()
        liveChannelIds = emptyList()
        liveChannelServerLists = emptyList()
        liveChannelServerLabels = emptyList()
        liveChannelTurboUrls = emptyList()
        liveChannelHeaders = emptyList()
        liveChannelDrmKeyIds = emptyList()
        liveChannelDrmKids = emptyList()
        liveChannelDrmKeys = emptyList()
        liveChannelUseP2P = emptyList()
    }
}
