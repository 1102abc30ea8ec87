/*
 * Keeps, per channel id, an item list, a program list, optional extras, a current index and a
 * boolean flag in five insertion-ordered maps that share one timestamp. cacheChannel writes an
 * entry into each map. The getters hand out the live maps, so callers read and change the cache
 * directly. isCacheValid should be called before reading: after five minutes it empties every map
 * and resets the timestamp, so stale entries are never seen.
 */
package app.channels

import java.util.LinkedHashMap

object ChannelCache {

    /**
     * 5 * 60 * 1000 = 300,000 ms.
     */
    private const val CACHE_TTL_MS = 5 * 60 * 1000L

    private val channelItems = LinkedHashMap<String, ArrayList<*>>()
    private val channelPrograms = LinkedHashMap<String, List<*>>()
    private val channelExtras = LinkedHashMap<String, List<*>>()

    private val channelIndexes = LinkedHashMap<String, Int>()

    private val channelFlags = LinkedHashMap<String, Boolean>()

    private var cacheTimestamp: Long = 0L

    /**
     * Each getter returns the map itself, not a copy, so anything a caller puts or removes changes
     * the cache.
     */
    fun getChannelItems(): LinkedHashMap<String, ArrayList<*>> = channelItems
    fun getChannelPrograms(): LinkedHashMap<String, List<*>> = channelPrograms
    fun getChannelExtras(): LinkedHashMap<String, List<*>> = channelExtras
    fun getChannelIndexes(): LinkedHashMap<String, Int> = channelIndexes
    fun getChannelFlags(): LinkedHashMap<String, Boolean> = channelFlags

    fun isCacheValid(): Boolean {
        // A timestamp of 0 means nothing has been cached. Cached at T, a check at T + 299,999 is
        // valid and one at T + 300,000 is not.
        val isValid = cacheTimestamp > 0 &&
                (System.currentTimeMillis() - cacheTimestamp) < CACHE_TTL_MS

        // Clearing happens only when a timestamp exists, so an already-empty cache is not cleared
        // again on every check.
        if (!isValid && cacheTimestamp > 0) {

            channelItems.clear()
            channelPrograms.clear()
            channelExtras.clear()
            channelIndexes.clear()
            channelFlags.clear()
            cacheTimestamp = 0L
        }
        return isValid
    }

    fun cacheChannel(
        channelId: String,
        items: ArrayList<*>,
        programs: List<*>,
        extras: List<*>?,
        currentIndex: Int,
        isReversed: Boolean,
    ) {
        // The clock starts only when the cache is empty, so channels added later do not extend the
        // lifetime; all entries expire five minutes after the first one.
        if (channelItems.isEmpty() && channelPrograms.isEmpty()) {
            cacheTimestamp = System.currentTimeMillis()
        }

        channelItems[channelId] = items
        channelPrograms[channelId] = programs
        // Null extras leave any earlier extras entry for this channel in place.
        extras?.let { channelExtras[channelId] = it }
        channelIndexes[channelId] = currentIndex
        channelFlags[channelId] = isReversed
    }

}
