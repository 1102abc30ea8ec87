package com.telsara.app.util

import com.telsara.app.ui.home.HomeRow

/**
 * Singleton cache for home screen data.
 * Lives as long as the app process, independent of Activity lifecycle.
 */
object HomeCache {
    private var cachedRows: List<HomeRow>? = null
    private var cacheTimestamp: Long = 0
    /**
     * 5 * 60 * 1000 = 300000 ms. Rows stored at time t are returned up to t+299999 and hidden from
     * t+300000 on.
     */
    private const val CACHE_DURATION_MS = 5 * 60 * 1000 // 5 minutes

    /**
     * Expired rows are hidden but stay in memory until the next set or clear.
     */
    fun getCachedData(): List<HomeRow>? {
        val now = System.currentTimeMillis()
        return if (cachedRows != null && (now - cacheTimestamp) < CACHE_DURATION_MS) {
            cachedRows
        } else {
            null
        }
    }

    fun setCachedData(rows: List<HomeRow>) {
        cachedRows = rows
        cacheTimestamp = System.currentTimeMillis()
    }

    fun isCacheValid(): Boolean {
        val now = System.currentTimeMillis()
        return cachedRows != null && (now - cacheTimestamp) < CACHE_DURATION_MS
    }

    fun clearCache() {
        cachedRows = null
        // A zero timestamp makes isCacheValid false even before new rows are set.
        cacheTimestamp = 0
    }
}
