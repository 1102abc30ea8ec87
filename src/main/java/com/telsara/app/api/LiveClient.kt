package com.telsara.app.api

import app.live.ApiServices

/**
 * Hands out the live API client. instance is the one Retrofit liveApiService the app builds
 * (ServiceFactory type 26, kept in CacheHolders.primaryCache), so every repository shares its
 * HTTP cache and interceptors.
 */
object LiveClient {
    val instance: liveApiService
        get() = ApiServices.liveService
}
