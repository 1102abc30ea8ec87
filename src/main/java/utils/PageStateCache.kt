package utils

import com.telsara.app.providers.SearchResponse

/**
 * Per-channel browse state kept across views of the browse screen: the grid rows, the hero and
 * featured lists, the last loaded page and whether the end was reached, each keyed by channel id.
 * The whole cache counts as valid for [MAX_AGE_MS] after [savedAt]; a cache never saved is not valid.
 */
object PageStateCache {
    const val MAX_AGE_MS = 30 * 60 * 1000L

    val movies = HashMap<String, List<SearchResponse>>()
    val heroItems = HashMap<String, List<SearchResponse>>()
    val featuredItems = HashMap<String, List<SearchResponse>>()
    val pages = HashMap<String, Int>()
    val endReached = HashMap<String, Boolean>()

    /** Time of the last save, in System.currentTimeMillis; 0 while nothing was saved. */
    var savedAt = 0L

    fun isValid(): Boolean = savedAt > 0L && System.currentTimeMillis() - savedAt < MAX_AGE_MS
}
