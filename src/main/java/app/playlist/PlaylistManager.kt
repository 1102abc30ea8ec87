package app.playlist

import android.content.Context
import android.util.Log

import app.channels.LivePlaylistPayload
import com.google.gson.Gson

import java.io.File

/**
 * Holds the loaded playlist content in memory and writes it to the cache directory.
 */
object PlaylistManager {
    @JvmField
    var allItems: List<Any?> = emptyList()

    @JvmField
    var currentSource: String = ""

    @JvmField
    var channels: List<Any?> = emptyList()

    @JvmField
    var movies: List<Any?> = emptyList()

    @JvmField
    var series: List<Any?> = emptyList()

    @JvmField
    var liveCategories: List<Any?> = emptyList()

    @JvmField
    var vodCategories: List<Any?> = emptyList()

    @JvmField
    var seriesCategories: List<Any?> = emptyList()

    @JvmField
    var favorites: List<Any?> = emptyList()

    @JvmField
    var recentItems: List<Any?> = emptyList()

    @JvmField
    var hiddenItems: List<Any?> = emptyList()

    @JvmField
    var epgEntries: List<Any?> = emptyList()

    @JvmField
    var tags: List<Any?> = emptyList()

    /**
     * Typed as Any, but savePlaylist casts it to List<Any?>. Storing anything else makes that cast
     * throw, and the save is skipped with only a log line.
     */
    @JvmField
    var pinnedItems: Any = emptyList<Any?>()

    @JvmField
    var historyItems: Any = emptyList<Any?>()

    @JvmField
    var rowCache: List<Any?> = emptyList()

    /**
     * Serializes the current playlist content to JSON and writes it to "playlist_cache.json".
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun savePlaylist(context: Context) {
        // Every failure, including the casts and the write, is logged and swallowed, so the caller
        // gets no signal that the cache was not written.
        try {
            val data = LivePlaylistPayload(
                channels,
                movies,
                series,
                liveCategories,
                vodCategories,
                seriesCategories,
                favorites,
                recentItems,
                hiddenItems,
                epgEntries,
                tags,
                pinnedItems as List<Any?>,
                historyItems as List<Any?>,
                rowCache
            )
            // The file lives in the cache directory, so the system may delete it when storage runs
            // low.
            val file = File(context.cacheDir, "playlist_cache.json")
            val json = Gson().toJson(data)
            file.writeText(json, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e("PlaylistManager", "Failed to save playlist to disk", e)
        }
    }
}
