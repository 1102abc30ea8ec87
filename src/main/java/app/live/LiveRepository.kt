package app.live

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telsara.app.MyApplication
import com.telsara.app.api.liveApiService
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.ui.ChannelIdCallback
import com.telsara.app.ui.ChannelSelectionCallback
import app.callbacks.ChannelsFetchCallback
import app.channels.ParentalControl
import app.util2.DelegatingHandler
import retrofit2.Call
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * All cached state sits in the companion and is guarded by locking on it, so every instance shares
 * one cache.
 */
class LiveRepository {

    val apiService: liveApiService = ApiServices.liveService

    fun loadChannels(
        forceRefresh: Boolean,
        callback: (List<NetflyChannel>?, String?) -> Any?
    ) {
        synchronized(LiveRepository) {
            // Memory holds the unfiltered list; parental control filters what is handed out.
            if (!forceRefresh && isCacheFresh()) {
                callback.invoke(liveChannels?.let { parentalFiltered(it) }, null)
                return
            }
        }
        if (!forceRefresh) {
            val cacheFile = getDiskCacheFile("live_channels_cache.json")
            if (cacheFile.exists()) {
                // Age comes from the file's modification time; 86_400_000 ms is 24 h.
                val age = System.currentTimeMillis() - cacheFile.lastModified()
                // Disk cache is used for up to 24 hours
                if (age < 86_400_000L) {
                    try {
                        val json = cacheFile.readText()
                        val listType = object : TypeToken<List<NetflyChannel?>?>() {}.type
                        val cached = Gson().fromJson<List<NetflyChannel>?>(json, listType)
                        // A null or empty list falls through to a network fetch.
                        if (cached != null && !cached.isEmpty()) {
                            synchronized(LiveRepository) {
                                liveChannels = cached
                                // The cache time is the file's mtime, not now, so memory freshness
                                // expires together with the file.
                                liveChannelsCacheTime = cacheFile.lastModified()
                                liveChannelsCallbacks.add(callback)
                            }
                            // This goes to the callbacks queued at this moment, this caller's
                            // included, and it also clears the refreshing flag.
                            LiveRepository.deliverChannels(null, cached)
                            // Older than 12 hours: refresh in the background
                            if (age >= 43_200_000L) {
                                refreshIfStale()
                            }
                            return
                        }
                    } catch (e: Exception) {
                        // Read or parse failures fall through to the network fetch.
                        Log.w("LiveRepository", "Failed to read channels disk cache", e)
                    }
                }
            }
        }

        synchronized(LiveRepository) {
            // Only one fetch runs at a time; later callers queue and receive its result through
            // deliverChannels.
            if (liveChannelsRefreshing) {
                liveChannelsCallbacks.add(callback)
                return
            }
            liveChannelsRefreshing = true
            liveChannelsCallbacks.add(callback)
        }

        val params = HashMap<String, String>()
        // A null value leaves the HTTP cache usable; "no-cache" is sent when forcing or when
        // memory is stale.
        val requestCache = if (!forceRefresh && isCacheFresh()) null else "no-cache"
        apiService.getChannels(params, requestCache).enqueue(ChannelsFetchCallback(this))
    }

    fun loadCategories(
        forceRefresh: Boolean,
        callback: (List<*>?, String?) -> Unit
    ) {
        synchronized(LiveRepository) {
            if (!forceRefresh && categoriesCache != null && System.currentTimeMillis() - categoriesCacheTime < 86_400_000L) {
                callback.invoke(categoriesCache, null)
                return
            }
        }

        // Reaching this line means the check above failed, so the value is "no-cache" unless
        // another thread filled the cache in between.
        val requestCache = if (forceRefresh || categoriesCache == null || System.currentTimeMillis() - categoriesCacheTime >= 86_400_000L) "no-cache" else null
        // DelegatingHandler is a Callback<Any?>; it reads the body as a NetflyResponse itself.
        @Suppress("UNCHECKED_CAST")
        (apiService.getCategories(requestCache) as Call<Any?>).enqueue(DelegatingHandler(callback))
    }

    fun findChannel(
        id: Int,
        callback: (NetflyChannel?, String?) -> Unit
    ) {
        synchronized(LiveRepository) {
            // A lookup is answered only from fresh memory; a miss goes through loadChannels.
            if (isCacheFresh() && liveChannels != null) {
                val match = liveChannels?.let { parentalFiltered(it) }?.firstOrNull { it.id == id }
                if (match != null) {
                    callback.invoke(match, null)
                    return
                }
            }
        }

        loadChannels(
            false,
            ChannelIdCallback(id, 2, callback)
        )
    }

    fun searchChannels(
        keyword: String,
        callback: (List<NetflyChannel>?, String?) -> Unit
    ) {
        loadChannels(
            false,
            ChannelSelectionCallback(7, keyword, callback)
        )
    }

    /** A file of the live API's disk cache, in the app cache directory. */
    fun getDiskCacheFile(name: String): File = File(MyApplication.getInstance().cacheDir, name)

    /**
     * Fetches the channel list again in the background, for a disk cache that is still usable
     * but older than 12 hours; the fresh list replaces both caches.
     */
    fun refreshIfStale() {
        synchronized(LiveRepository) {
            if (liveChannelsRefreshing) return
            liveChannelsRefreshing = true
        }
        apiService.getChannels(HashMap(), "no-cache").enqueue(ChannelsFetchCallback(this))
    }

    companion object {
        @JvmField
        var liveChannels: List<NetflyChannel>? = null

        @JvmField
        var liveChannelsCacheTime: Long = 0L

        @JvmField
        var categoriesCache: List<*>? = null

        @JvmField
        var categoriesCacheTime: Long = 0L

        @JvmField
        var liveChannelsRefreshing: Boolean = false

        @JvmField
        val liveChannelsCallbacks = ArrayList<(List<NetflyChannel>?, String?) -> Any?>()

        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Drops every cached list (memory and the channels disk cache), so the next loads fetch
         * from the current server. A zero time makes the lists stale at once.
         */
        fun invalidateCache() {
            synchronized(LiveRepository) {
                liveChannels = null
                liveChannelsCacheTime = 0L
                categoriesCache = null
                categoriesCacheTime = 0L
            }
            try {
                java.io.File(MyApplication.getInstance().cacheDir, "live_channels_cache.json").delete()
            } catch (_: Exception) {
            }
        }

        /**
         * Called as the main screen resumes: a channel list that is not fresh is loaded again in
         * the background, so the live screens find it ready.
         */
        fun primeForNewAppSession() {
            if (!isCacheFresh()) LiveRepository().loadChannels(false) { _, _ -> }
        }

        // The in-memory channel list is fresh for 24 hours
        fun isCacheFresh(): Boolean {
            return liveChannels != null && System.currentTimeMillis() - liveChannelsCacheTime < 86_400_000L
        }

        /** With parental control on, channels flagged adult or named so are left out. */
        fun parentalFiltered(channels: List<NetflyChannel>): List<NetflyChannel> {
            val context: Context = MyApplication.getInstance()
            return if (context.getSharedPreferences("parental_control_prefs", Context.MODE_PRIVATE).getBoolean("is_enabled", false)) channels.filter { channel -> channel.isAdult != 1 && !ParentalControl.isAdultContent(channel.name) }
            else channels
        }

        fun deliverChannels(
            error: String?,
            channelsParam: List<NetflyChannel>?
        ) {
            var result = channelsParam
            if (result != null) {
                // The filter runs once here, so every queued callback receives the same list; a
                // null list skips it.
                result = parentalFiltered(result)
            }

            val pending: ArrayList<(List<NetflyChannel>?, String?) -> Any?>
            // Snapshot and clear under the lock, then invoke outside it, so a callback can call
            // loadChannels again without blocking or changing the list being iterated.
            synchronized(LiveRepository) {
                liveChannelsRefreshing = false
                pending = ArrayList(liveChannelsCallbacks)
                liveChannelsCallbacks.clear()
            }
            for (cb in pending) {
                try {
                    cb.invoke(result, error)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic
        fun fetchChannelById(
            repo: LiveRepository,
            token: Int?,
            callback: (List<NetflyChannel>?, String?) -> Unit
        ) {
            repo.loadChannels(
                false,
                ChannelSelectionCallback(8, token, callback)
            )
        }
    }
}
