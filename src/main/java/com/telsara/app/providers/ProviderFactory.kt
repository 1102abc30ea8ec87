/*
 * Chooses which MainAPI implementation serves a request, based on the configured provider name, a
 * saved name, or markers in a serialized item. Every call builds a new provider instance. The key
 * that keyFor returns maps back to the same type through getProviderByName.
 */
package com.telsara.app.providers

import app.channels.ConfigManager

object ProviderFactory {

    /**
     * Returns the provider selected in the app configuration.
     */
    fun getProvider(): MainAPI {
        val providerName = ConfigManager.movieProvider
        // This comparison is exact and case-sensitive, unlike getProviderByName. Any other value,
        // including an empty one, gives the direct provider.
        return if (providerName == "tmdb") {
            TmdbProvider()
        } else if (providerName == "proxy") {
            MovieBoxProvider()
        } else {
            DirectMovieBoxProvider()
        }
    }

    /**
     * Returns the provider for a saved provider name.
     * Unknown or empty names fall back to the direct provider.
     */
    fun getProviderByName(name: String): MainAPI {
        // The name is trimmed and lowercased first, so " TMDB " resolves to TmdbProvider.
        return when (name.trim().lowercase()) {
            "direct", "directmovieboxprovider", "directmoviebox", "" -> DirectMovieBoxProvider()
            "proxy", "movieboxprovider", "moviebox" -> MovieBoxProvider()
            "tmdb", "tmdbprovider" -> TmdbProvider()
            else -> DirectMovieBoxProvider()
        }
    }

    /**
     * Shorts always use the direct MovieBox provider.
     */
    fun getShortsProvider(): MainAPI = DirectMovieBoxProvider()

    /**
     * Returns the proxy MovieBox provider when it is enabled, otherwise the direct one.
     */
    fun getStreamProvider(): MainAPI {
        return if (ConfigManager.useMovieProxy) MovieBoxProvider() else DirectMovieBoxProvider()
    }

    /**
     * Picks the provider that matches the markers found in a serialized item.
     */
    fun getProviderByUrl(url: String): MainAPI {
        // The checks run in order, so an item carrying both "tmdbId" and "isShort":true goes to
        // TmdbProvider. Markers are matched as raw substrings of the text, quotes included.
        return when {
            url.contains("\"tmdbId\"") -> TmdbProvider()
            url.contains("\"isShort\":true") -> getShortsProvider()
            url.contains("\"subjectId\"") || url.contains("\"detailPath\"") || url.contains("aoneroom.com") -> {
                val p = getProvider()
                // MovieBox-style items never go to TmdbProvider. If TMDB is configured they fall
                // back to the direct provider; otherwise the configured MovieBox variant is kept.
                if (p is TmdbProvider) DirectMovieBoxProvider() else p
            }
            else -> getStreamProvider()
        }
    }

    /**
     * Returns a stable string key for [provider].
     */
    fun keyFor(provider: MainAPI): String = when (provider) {
        is TmdbProvider -> "TmdbProvider"
        is MovieBoxProvider -> "MovieBoxProvider"
        else -> "DirectMovieBoxProvider"
    }
}
