package app.channels

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File

/**
 * Process-wide state. Every list starts empty and lasts only while the process lives unless saved.
 */
object PlaylistCache {
    var userAgents: List<String> = emptyList()
    var extraInfo: List<Pair<Pair<String, String>, String>> = emptyList()
    var extraInfoList: List<Pair<Pair<String, String>, String>> = emptyList()
    var tags: List<Tag> = emptyList()
    var playlistUrl: String = ""
    var channels: List<Channel> = emptyList()
    var liveStreams: List<LiveStream> = emptyList()
    var movieStreams: List<VodStream> = emptyList()
    var seriesStreams: List<SeriesInfo> = emptyList()
    var liveCategories: List<Category> = emptyList()
    var movieCategories: List<Category> = emptyList()
    var seriesCategories: List<Category> = emptyList()
    var epgData: List<Pair<String, String>> = emptyList()
    var favorites: List<CachedItem> = emptyList()
    var recentItems: List<CachedItem> = emptyList()
    var hiddenItems: List<CachedItem> = emptyList()

    /**
     * Writes to the cache directory, which the system may clear. tags and playlistUrl are not
     * saved. A failed write is only logged.
     */
    fun savePlaylistCache(context: Context) {
        try {
            // The argument order must follow CachedPlaylist's positional parameters.
            val cached = CachedPlaylist(
                channels, liveStreams, movieStreams, seriesStreams, liveCategories, movieCategories, seriesCategories,
                epgData, favorites, recentItems, hiddenItems, userAgents, extraInfo,
                extraInfoList
            )
            File(context.cacheDir, "playlist_cache.json").writeText(Gson().toJson(cached))
        } catch (e: Exception) {
            Log.e("PlaylistManager", "Failed to save playlist to disk", e)
        }
    }
}
