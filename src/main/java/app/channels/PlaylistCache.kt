package app.channels

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File

/**
 * Process-wide state. Every list starts empty and lasts only while the process lives unless saved.
 * The lists run in parallel, one entry per channel; their contents differ from their names (see
 * savePlaylistCache), so they are untyped, as in PlaylistManager.
 */
object PlaylistCache {
    var userAgents: List<Any?> = emptyList()
    var extraInfo: List<Any?> = emptyList()
    var extraInfoList: List<Any?> = emptyList()
    var tags: List<Any?> = emptyList()
    var playlistUrl: String = ""
    var channels: List<Any?> = emptyList()
    var liveStreams: List<Any?> = emptyList()
    var movieStreams: List<Any?> = emptyList()
    var seriesStreams: List<Any?> = emptyList()
    var liveCategories: List<Any?> = emptyList()
    var movieCategories: List<Any?> = emptyList()
    var seriesCategories: List<Any?> = emptyList()
    var epgData: List<Any?> = emptyList()
    var favorites: List<Any?> = emptyList()
    var recentItems: List<Any?> = emptyList()
    var hiddenItems: List<Any?> = emptyList()

    /**
     * Writes to the cache directory, which the system may clear. channels and playlistUrl are not
     * saved. A failed write is only logged.
     */
    fun savePlaylistCache(context: Context) {
        try {
            // The argument order must follow LivePlaylistPayload's positional parameters, which
            // LocalPlayerActivity reads back: play URLs, names, logos, ids, server lists, server
            // labels, turbo URLs, headers, DRM key ids, kids, keys, DRM types, licence URLs and
            // P2P flags.
            val cached = LivePlaylistPayload(
                liveStreams, movieStreams, seriesStreams, liveCategories, movieCategories, seriesCategories,
                epgData, favorites, recentItems, hiddenItems, userAgents, extraInfo,
                extraInfoList, tags
            )
            File(context.cacheDir, "playlist_cache.json").writeText(Gson().toJson(cached))
        } catch (e: Exception) {
            Log.e("PlaylistManager", "Failed to save playlist to disk", e)
        }
    }
}
