/*
 * Wraps a Retrofit client for live channels, categories, program guides, hot lists, properties and
 * random videos, turning each reply into a (data, error message) callback. A call counts as a
 * success only when HTTP succeeded and the body's code field is 200. Otherwise the callback gets
 * null data and "Error: <status>", or the throwable's message on network failure. Full channel and
 * category lists are cached for one hour in companion state that every instance shares, guarded by
 * the companion lock. Concurrent full-list requests are merged: the first caller starts one fetch,
 * later callers queue, and all of them get its single result.
 */
package com.telsara.app.api

import com.telsara.app.model.live.NetflyCategory
import com.telsara.app.model.live.NetflyChannel
import com.telsara.app.model.live.NetflyEpg
import com.telsara.app.model.live.NetflyResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

class LiveRepository {
    private val api = LiveClient.instance

    companion object {
        /**
         * Lifetime of both caches: an entry stored 3,600,000 ms or more ago is fetched again.
         */
        private const val CACHE_DURATION_MS = 3600000L // 1 hour
        /**
         * Companion fields are shared by every LiveRepository instance, and getAllChannels, its
         * callbacks and getCategories touch them inside synchronized(Companion).
         */
        private var cachedAllChannels: List<NetflyChannel>? = null
        private var lastCacheTime = 0L
        private var lastCategoriesCacheTime = 0L
        private var cachedCategories: List<NetflyCategory>? = null
        
        // Thread-safe request locking & callback queue
        private var isFetchingAll = false
        /**
         * Callbacks waiting on the running full fetch, including the caller that started it;
         * dispatchResult empties it.
         */
        private val pendingCallbacks = ArrayList<Function2<List<NetflyChannel>?, String?, Unit>>()
    }

    /**
     * Formats the device's current UTC offset as "+HH:MM" or "-HH:MM" for the EPG timezone
     * parameter, and getOffset at the current instant includes daylight saving. Example: -12600000
     * ms gives hours abs(-3)=3, minutes abs(-210 % 60)=30 and sign "-", so "-03:30".
     */
    private fun getGmtOffset(): String {
        val tz = TimeZone.getDefault()
        val calendar = Calendar.getInstance(tz)
        val offsetMillis = tz.getOffset(calendar.timeInMillis)

        val offsetHours = kotlin.math.abs(offsetMillis / (60 * 60 * 1000))
        val offsetMinutes = kotlin.math.abs((offsetMillis / (60 * 1000)) % 60)

        val sign = if (offsetMillis >= 0) "+" else "-"
        return String.format(Locale.US, "%s%02d:%02d", sign, offsetHours, offsetMinutes)
    }

    /**
     * True only when a full list exists and was stored under an hour ago; an empty list still
     * counts as valid.
     */
    private fun isCacheValid(): Boolean {
        return cachedAllChannels != null && (System.currentTimeMillis() - lastCacheTime) < CACHE_DURATION_MS
    }

    // Fetch ALL the channels, cache them, or queue callbacks for the active request
    private fun getAllChannels(callback: Function2<List<NetflyChannel>?, String?, Unit>) {
        // The decision is made under the lock so that two callers can't both start a fetch. A
        // valid cache answers at once, a running fetch gets the callback queued, and otherwise
        // this caller becomes the fetcher.
        synchronized(Companion) {
            if (isCacheValid()) {
                callback.invoke(cachedAllChannels, null)
                return
            }
            if (isFetchingAll) {
                pendingCallbacks.add(callback)
                return
            }
            isFetchingAll = true
            // The starter queues its own callback too, so it is answered through dispatchResult
            // like everyone else.
            pendingCallbacks.add(callback)
        }

        // Empty parameters ask for the unfiltered channel list.
        val queryParams = HashMap<String, String>()
        api.getChannels(queryParams, null).enqueue(object : Callback<NetflyResponse<List<NetflyChannel>>> {
            override fun onResponse(call: Call<NetflyResponse<List<NetflyChannel>>>, response: Response<NetflyResponse<List<NetflyChannel>>>) {
                var finalChannels: List<NetflyChannel>? = null
                var errorMsg: String? = null

                // A success with null data is cached as an empty list, so for the next hour
                // callers get an empty list rather than an error.
                if (response.isSuccessful && response.body()?.code == 200) {
                    val channels = response.body()?.data ?: emptyList()
                    synchronized(Companion) {
                        cachedAllChannels = channels
                        lastCacheTime = System.currentTimeMillis()
                    }
                    finalChannels = channels
                } else {
                    // After an HTTP or API-code error, any earlier cached list, even an expired
                    // one, is served. Only when nothing is cached do callers see "Error:
                    // <status>".
                    synchronized(Companion) {
                        val channels = cachedAllChannels
                        if (channels != null) {
                            finalChannels = channels
                        } else {
                            errorMsg = "Error: ${response.code()}"
                        }
                    }
                }

                dispatchResult(finalChannels, errorMsg)
            }

            override fun onFailure(call: Call<NetflyResponse<List<NetflyChannel>>>, t: Throwable) {
                var finalChannels: List<NetflyChannel>? = null
                var errorMsg: String? = null

                // The same stale-cache fallback applies on network failure; t.message may be null,
                // which leaves callers with both arguments null.
                synchronized(Companion) {
                    val channels = cachedAllChannels
                    if (channels != null) {
                        finalChannels = channels
                    } else {
                        errorMsg = t.message
                    }
                }
                dispatchResult(finalChannels, errorMsg)
            }

            // Clears the in-flight flag and copies the queue under the lock, then calls back
            // outside it. A callback that re-enters getAllChannels therefore starts or joins a new
            // fetch and is not added to the list being drained. An exception from one callback is
            // printed and does not stop the rest.
            private fun dispatchResult(channels: List<NetflyChannel>?, error: String?) {
                var callbacksToInvoke: List<Function2<List<NetflyChannel>?, String?, Unit>>
                synchronized(Companion) {
                    isFetchingAll = false
                    callbacksToInvoke = ArrayList(pendingCallbacks)
                    pendingCallbacks.clear()
                }
                for (cb in callbacksToInvoke) {
                    try {
                        cb.invoke(channels, error)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Unlike the full channel list, categories are neither merged across callers nor served stale
     * on error. A cache hit is answered while the lock is held, and a success with null data
     * stores null, so the next call fetches again.
     */
    fun getCategories(callback: Function2<List<NetflyCategory>?, String?, Unit>) {
        synchronized(Companion) {
            if (cachedCategories != null && (System.currentTimeMillis() - lastCategoriesCacheTime) < CACHE_DURATION_MS) {
                callback.invoke(cachedCategories, null)
                return
            }
        }

        api.getCategories(null).enqueue(object : Callback<NetflyResponse<List<NetflyCategory>>> {
            override fun onResponse(call: Call<NetflyResponse<List<NetflyCategory>>>, response: Response<NetflyResponse<List<NetflyCategory>>>) {
                if (response.isSuccessful && response.body()?.code == 200) {
                    val categories = response.body()?.data
                    synchronized(Companion) {
                        cachedCategories = categories
                        lastCategoriesCacheTime = System.currentTimeMillis()
                    }
                    callback.invoke(categories, null)
                } else {
                    callback.invoke(null, "Error: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<NetflyResponse<List<NetflyCategory>>>, t: Throwable) {
                callback.invoke(null, t.message)
            }
        })
    }

    /**
     * Uses the full-list cache only when it is fresh and holds this id. Otherwise it asks the API
     * with a channelId filter and takes the first element, reporting "Channel not found" when the
     * list is null or empty.
     */
    fun getChannel(id: Int, callback: Function2<NetflyChannel?, String?, Unit>) {
        if (isCacheValid()) {
            val channels = cachedAllChannels
            val cachedChannel = channels?.firstOrNull { it.id == id }
            if (cachedChannel != null) {
                callback.invoke(cachedChannel, null)
                return
            }
        }

        val queryParams = HashMap<String, String>()
        queryParams["channelId"] = id.toString()
        api.getChannels(queryParams, null).enqueue(object : Callback<NetflyResponse<List<NetflyChannel>>> {
            override fun onResponse(call: Call<NetflyResponse<List<NetflyChannel>>>, response: Response<NetflyResponse<List<NetflyChannel>>>) {
                if (response.isSuccessful && response.body()?.code == 200) {
                    val channels = response.body()?.data
                    val channel = if (!channels.isNullOrEmpty()) channels[0] else null
                    if (channel != null) {
                        callback.invoke(channel, null)
                    } else {
                        callback.invoke(null, "Channel not found")
                    }
                } else {
                    callback.invoke(null, "Error: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<NetflyResponse<List<NetflyChannel>>>, t: Throwable) {
                callback.invoke(null, t.message)
            }
        })
    }

    /**
     * A null categoryId sends no filter, and the results are never cached.
     */
    fun getChannelsByCategory(categoryId: Int?, callback: Function2<List<NetflyChannel>?, String?, Unit>) {
        val queryParams = HashMap<String, String>()
        if (categoryId != null) {
            queryParams["categoryId"] = categoryId.toString()
        }
        api.getChannels(queryParams, null).enqueue(object : Callback<NetflyResponse<List<NetflyChannel>>> {
            override fun onResponse(call: Call<NetflyResponse<List<NetflyChannel>>>, response: Response<NetflyResponse<List<NetflyChannel>>>) {
                if (response.isSuccessful && response.body()?.code == 200) {
                    callback.invoke(response.body()?.data, null)
                } else {
                    callback.invoke(null, "Error: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<NetflyResponse<List<NetflyChannel>>>, t: Throwable) {
                callback.invoke(null, t.message)
            }
        })
    }

    fun getEpgs(channelId: Int, date: String?, callback: Function2<List<NetflyEpg>?, String?, Unit>) {
        val queryParams = HashMap<String, String>()
        queryParams["channelId"] = channelId.toString()
        // Sends the first two letters of the default locale's language code and the offset from
        // getGmtOffset; date is added only when it is non-null and non-empty.
        val lang = Locale.getDefault().language.substring(0, 2)
        queryParams["language"] = lang
        queryParams["timezone"] = getGmtOffset()
        if (!date.isNullOrEmpty()) {
            queryParams["date"] = date
        }
        api.getEpgs(queryParams).enqueue(object : Callback<NetflyResponse<List<NetflyEpg>>> {
            override fun onResponse(call: Call<NetflyResponse<List<NetflyEpg>>>, response: Response<NetflyResponse<List<NetflyEpg>>>) {
                if (response.isSuccessful && response.body()?.code == 200) {
                    callback.invoke(response.body()?.data, null)
                } else {
                    callback.invoke(null, "Error: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<NetflyResponse<List<NetflyEpg>>>, t: Throwable) {
                callback.invoke(null, t.message)
            }
        })
    }

    /**
     * count defaults to 20 and is passed unchanged to the API.
     */
    fun getHotChannels(count: Int = 20, callback: Function2<List<NetflyChannel>?, String?, Unit>) {
        api.getHotChannels(count, null).enqueue(object : Callback<NetflyResponse<List<NetflyChannel>>> {
            override fun onResponse(call: Call<NetflyResponse<List<NetflyChannel>>>, response: Response<NetflyResponse<List<NetflyChannel>>>) {
                if (response.isSuccessful && response.body()?.code == 200) {
                    callback.invoke(response.body()?.data, null)
                } else {
                    callback.invoke(null, "Error: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<NetflyResponse<List<NetflyChannel>>>, t: Throwable) {
                callback.invoke(null, t.message)
            }
        })
    }

    /**
     * The data is passed on untyped as Any? with no parsing here.
     */
    fun getProperties(callback: Function2<Any?, String?, Unit>) {
        api.getProperties().enqueue(object : Callback<NetflyResponse<Any>> {
            override fun onResponse(call: Call<NetflyResponse<Any>>, response: Response<NetflyResponse<Any>>) {
                if (response.isSuccessful && response.body()?.code == 200) {
                    callback.invoke(response.body()?.data, null)
                } else {
                    callback.invoke(null, "Error: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<NetflyResponse<Any>>, t: Throwable) {
                callback.invoke(null, t.message)
            }
        })
    }

    /**
     * Given certificates are sent comma-joined, e.g. ["a","b"] becomes "a,b", and source_type is
     * left out. Without them, source_type is 2 when Random.nextInt() is even and 3 when it is odd,
     * negative odd values included since their remainder is -1. size is sent only when it is
     * non-null.
     */
    fun getRandomVideo(size: Int?, certificates: List<String>?, callback: Function2<Any?, String?, Unit>) {
        val rand = Random
        val sourceType = if (rand.nextInt() % 2 == 0) 2 else 3
        
        val queryParams = HashMap<String, String>()
        if (size != null) queryParams["size"] = size.toString()
        if (!certificates.isNullOrEmpty()) {
            queryParams["certificate"] = certificates.joinToString(",")
        } else {
            queryParams["source_type"] = sourceType.toString()
        }

        api.getRandomVideo(queryParams).enqueue(object : Callback<NetflyResponse<Any>> {
            override fun onResponse(call: Call<NetflyResponse<Any>>, response: Response<NetflyResponse<Any>>) {
                if (response.isSuccessful && response.body()?.code == 200) {
                    callback.invoke(response.body()?.data, null)
                } else {
                    callback.invoke(null, "Error: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<NetflyResponse<Any>>, t: Throwable) {
                callback.invoke(null, t.message)
            }
        })
    }

    /**
     * Filters the cached or freshly fetched full list on the device. A failed fetch passes its
     * error on, and a blank keyword returns every channel.
     */
    fun searchChannels(keyword: String, callback: Function2<List<NetflyChannel>?, String?, Unit>) {
        getAllChannels { channels, error ->
            if (channels == null) {
                callback.invoke(null, error)
                return@getAllChannels
            }
            if (keyword.isBlank()) {
                callback.invoke(channels, null)
                return@getAllChannels
            }

            // The keyword is trimmed but its case is kept, since matching below ignores case. It
            // is split on runs of whitespace, e.g. "news  24" becomes ["news","24"].
            val lowerKeyword = keyword.trim().toString()
            val words = lowerKeyword.split("\\s+".toRegex())

            val results = ArrayList<NetflyChannel>()
            // A channel matches when its name contains every word, or when the untrimmed keyword
            // is all digits and equals the id. Example: "12" matches id 12 and also any name
            // containing "12".
            for (channel in channels) {
                // Check if ALL individual words appear in the name (case-insensitive)
                var wordMatch = true
                if (words.isNotEmpty()) {
                    for (word in words) {
                        if (!channel.name.contains(word, ignoreCase = true)) {
                            wordMatch = false
                            break
                        }
                    }
                }
                // Keep ID exact matching for searches which operate entirely with digits
                val idMatch = keyword.all { it.isDigit() } && channel.id.toString() == keyword
                if (wordMatch || idMatch) {
                    results.add(channel)
                }
            }
            callback.invoke(results, null)
        }
    }
}
