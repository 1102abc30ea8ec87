package app.live

import com.telsara.app.api.liveApiService

/**
 * The Retrofit services the repositories call. liveService is the live API client that
 * ServiceFactory type 26 builds (live_api_cache disk cache, API interceptors), held once in
 * CacheHolders.primaryCache.
 */
object ApiServices {
    val liveService: liveApiService
        get() = CacheHolders.primaryCache.value as liveApiService
}
