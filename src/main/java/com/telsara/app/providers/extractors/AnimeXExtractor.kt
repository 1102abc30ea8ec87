/*
 * Finds an anime entry on a streaming site from a title, a TMDB id or an AniList id, then reports
 * playable stream URLs and subtitle tracks for one episode. extractWithAbsolute runs on the IO
 * dispatcher and builds a list of candidate episode numbers. It resolves the entry by trying a
 * provided AniList id, then an ani.zip id mapping, then a GraphQL lookup by TMDB id, then a title
 * search ranked by findBestMatch. It then walks the REST servers and sources endpoints for each
 * episode number in turn. Every network helper blocks on the same shared OkHttpClient and turns an
 * HTTP failure or exception into null or an empty list, so each caller simply moves on to its next
 * strategy.
 */
package com.telsara.app.providers.extractors

import android.util.Log
import com.telsara.app.providers.ExtractorLink
import com.telsara.app.providers.SubtitleFile
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Instances hold no state of their own: the HTTP client, the JSON parser, the mapping cache and
 * the provider ranking all live in the companion object and are shared by every instance.
 */
class AnimeXExtractor : BaseExtractor {
    override val name = "AnimeX"
    override val mainUrl = "https://animex.one"
    /**
     * extractWithAbsolute enforces this on its own as well, by returning early unless its
     * mediaType string contains "anime".
     */
    override val isAnimeOnly = true

    companion object {
        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
        private const val TAG = "AnimeXExtractor"
        private const val GQL_URL = "https://graphql.animex.one/graphql"
        private const val REST_URL = "https://pp.animex.one/rest/api"
        private const val ANIZIP_URL = "https://api.ani.zip/v2/mappings"

        /**
         * Every request goes through this one client, with redirects followed. Connects time out
         * after 10 seconds and reads after 12, so a stalled call ends in the helpers' catch blocks
         * instead of hanging the coroutine.
         */
        private val client =
            OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build()
        private val gson = Gson()

        /**
         * Keyed by TMDB id and filled only after a mapping response parses. Failed requests are
         * not stored and are retried on the next call. Entries are never removed, and the map is
         * concurrent because extractions may run at the same time on the IO dispatcher.
         */
        private val aniZipCache = ConcurrentHashMap<Int, AniZipMapping>()

        // ── Provider priority list ─────────────────────────────────────────────

        internal val PRIORITY_PROVIDERS =
            listOf(
                "nero",
                "yuki",
                "zuna",
                "loli",
                "sora",
                "zoro",
                "gogoanime",
                "uwu",
                "kiwi",
                "miku",
                "beep",
                "mimi",
                "mochi",
                "vee",
                "neko",
                "shiro",
            )
    }

    /**
     * Either id is null when the mapping response lacks that field or sets it to JSON null.
     */
    data class AniZipMapping(
        val anilistId: Int?,
        val malId: Int?,
    )

    /**
     * id is the site's own identifier, used as the key by the REST servers and sources calls.
     * tmdbId stays a String because GraphQL returns it that way and findBestMatch compares it as
     * text. isSeasonSpecific is set only by the season search in resolveAnime.
     */
    data class AnimeItem(
        val id: String,
        val titleEnglish: String?,
        val titleRomaji: String?,
        val episodeCount: Int?,
        val anilistId: Int? = null,
        val malId: Int? = null,
        val tmdbId: String? = null,
        val isSeasonSpecific: Boolean = false,
    )

    /**
     * Provider ids offered for one episode, split by audio track. A missing array becomes an empty
     * list.
     */
    data class ServersResponse(
        val subProviders: List<ServerItem>,
        val dubProviders: List<ServerItem>,
    )

    data class ServerItem(
        val id: String,
    )

    /**
     * sources and tracks are null when their arrays are absent, and extractWithAbsolute treats a
     * null source list like an empty one.
     */
    data class SourcesResponse(
        val sources: List<SourceItem>?,
        val tracks: List<TrackItem>?,
        val headers: Map<String, String>?,
    )

    data class SourceItem(
        val url: String?,
        val quality: String?,
        val type: String?,
    )

    data class TrackItem(
        val url: String?,
        val lang: String?,
        val label: String?,
    )

    /**
     * Removes parenthesised format tags and any bracketed text. Example: "Frieren (TV) [Dub]"
     * loses " (TV)" in the first pass and " [Dub]" in the second, and trims to "Frieren".
     */
    private fun cleanTitle(title: String): String = title
        .replace(Regex("""\s*\((?:TV|Movie|OVA|ONA|Dub|Sub|Special)\)""", RegexOption.IGNORE_CASE), "")
        .replace(Regex("""\s*\[.*?\]"""), "")
        .trim()

    // ── ani.zip integration ───────────────────────────────────────────────

    private fun fetchAniZipMapping(tmdbId: Int): AniZipMapping? {
        // A non-positive id means no TMDB id is known, so no request is made.
        if (tmdbId <= 0) return null

        // A cached mapping is returned with no network call.
        aniZipCache[tmdbId]?.let { return it }

        val request =
            Request.Builder()
                .url("$ANIZIP_URL?themoviedb_id=$tmdbId")
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .build()

        return try {
            // use closes the response even when a check below returns early.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                // A missing body, or a body that parses to JSON null, ends the lookup with null.
                val bodyStr = response.body?.string() ?: return null
                val json = gson.fromJson(bodyStr, JsonObject::class.java) ?: return null

                // An explicit JSON null is filtered out before asInt, which would throw on it. A
                // non-numeric value still throws, and the catch below turns that into null.
                val anilistId = json.get("anilist_id")?.takeIf { it !is JsonNull }?.asInt
                val malId = json.get("mal_id")?.takeIf { it !is JsonNull }?.asInt

                val mapping = AniZipMapping(anilistId, malId)
                // The mapping is cached even when both ids are null, so a TMDB id that has no
                // anime mapping is not fetched again.
                aniZipCache[tmdbId] = mapping

                Log.d(TAG, "ani.zip mapping for TMDB $tmdbId: anilist=$anilistId, mal=$malId")
                mapping
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchAniZipMapping error for $tmdbId: ${e.message}")
            null
        }
    }

    // ── REST API: /servers ────────────────────────────────────────────────

    internal fun fetchServers(
        id: String,
        epNum: Int,
    ): ServersResponse? {
        val url = "$REST_URL/servers?id=$id&epNum=$epNum"
        val request =
            Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bodyStr = response.body?.string() ?: return null
                val json = gson.fromJson(bodyStr, JsonObject::class.java) ?: return null

                // Elements are read as objects, and entries without an id are dropped. An element
                // that is not an object, or an id that is JSON null, throws, and the whole call
                // then returns null through the catch.
                val subProviders =
                    json.getAsJsonArray("subProviders")
                        ?.mapNotNull { el -> el.asJsonObject.get("id")?.asString?.let { ServerItem(id = it) } }
                        ?: emptyList()
                val dubProviders =
                    json.getAsJsonArray("dubProviders")
                        ?.mapNotNull { el -> el.asJsonObject.get("id")?.asString?.let { ServerItem(id = it) } }
                        ?: emptyList()

                ServersResponse(subProviders, dubProviders)
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchServers failed for $id ep $epNum: ${e.message}")
            null
        }
    }

    // ── REST API: /sources ────────────────────────────────────────────────

    internal fun fetchSources(
        id: String,
        epNum: Int,
        category: String,
        providerId: String,
    ): SourcesResponse? {
        // category is "sub" or "dub", as chosen by extractWithAbsolute, and providerId comes from
        // the servers response for the same id and episode.
        val url = "$REST_URL/sources?id=$id&epNum=$epNum&type=$category&providerId=$providerId"
        val request =
            Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bodyStr = response.body?.string() ?: return null
                val json = gson.fromJson(bodyStr, JsonObject::class.java) ?: return null

                // Unlike fetchServers, non-object elements are skipped here rather than failing
                // the call. Fields may be null, and the list itself is null when the array is
                // missing.
                val sources =
                    json.getAsJsonArray("sources")
                        ?.mapNotNull { el ->
                            val obj = el as? JsonObject ?: return@mapNotNull null
                            SourceItem(
                                url = obj.get("url")?.takeIf { it !is JsonNull }?.asString,
                                quality = obj.get("quality")?.takeIf { it !is JsonNull }?.asString,
                                type = obj.get("type")?.takeIf { it !is JsonNull }?.asString,
                            )
                        }

                val tracks =
                    json.getAsJsonArray("tracks")
                        ?.mapNotNull { el ->
                            val obj = el as? JsonObject ?: return@mapNotNull null
                            TrackItem(
                                url = obj.get("url")?.takeIf { it !is JsonNull }?.asString,
                                lang = obj.get("lang")?.takeIf { it !is JsonNull }?.asString,
                                label = obj.get("label")?.takeIf { it !is JsonNull }?.asString,
                            )
                        }

                // Only primitive header values are kept; objects, arrays and JSON null are
                // dropped.
                val headers = mutableMapOf<String, String>()
                val obj = json.getAsJsonObject("headers")
                obj?.entrySet()?.forEach { (key, value) ->
                    if (value is JsonPrimitive) {
                        headers[key] = value.asString
                    }
                }

                SourcesResponse(sources, tracks, headers)
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchSources failed for $id ep $epNum $category/$providerId: ${e.message}")
            null
        }
    }

    // ── Find matching anime ───────────────────────────────────────────────

    private fun findBestMatch(
        query: String,
        results: List<AnimeItem>,
        targetTmdbId: Int = 0,
    ): AnimeItem? {
        // Tiers run in order and the first hit wins: equal TMDB id, exact normalised title, prefix
        // in either direction, then simply the first result. Because that last tier returns the
        // head of any non-empty list, the method returns null only for an empty list.
        if (targetTmdbId > 0) {
            // The target is compared as text because AnimeItem keeps tmdbId as a String.
            val tmdbMatches = results.filter { it.tmdbId == targetTmdbId.toString() }
            if (tmdbMatches.size == 1) return tmdbMatches.first()
            // When several results share the TMDB id, the recursion runs with target 0, so only
            // the title tiers are applied and only over those results.
            if (tmdbMatches.isNotEmpty()) {
                val fallback = findBestMatch(query, tmdbMatches, 0)
                if (fallback != null) return fallback
            }
        }

        // Keeps only ASCII lowercase letters and digits. Example: "Attack on Titan!" becomes
        // "attackontitan". A title written entirely in other scripts becomes "", and an empty
        // query passes the prefix test against every item.
        val normalizedQuery = query.lowercase().replace(Regex("[^a-z0-9]"), "").trim()

        val exact =
            results.firstOrNull { item ->
                val itemEnglish = item.titleEnglish?.let { it.lowercase().replace(Regex("[^a-z0-9]"), "").trim() }
                val itemRomaji = item.titleRomaji?.let { it.lowercase().replace(Regex("[^a-z0-9]"), "").trim() }
                itemEnglish == normalizedQuery || itemRomaji == normalizedQuery
            }
        if (exact != null) return exact

        // Example: the query "narutoshippuden" matches an item titled "Naruto" because the query
        // starts with "naruto". A null title becomes "" here, and an empty title is not taken as a
        // prefix of the query.
        val prefixMatch =
            results.firstOrNull { item ->
                val itemEnglish = item.titleEnglish?.let { it.lowercase().replace(Regex("[^a-z0-9]"), "").trim() } ?: ""
                val itemRomaji = item.titleRomaji?.let { it.lowercase().replace(Regex("[^a-z0-9]"), "").trim() } ?: ""
                itemEnglish.startsWith(normalizedQuery) ||
                    itemRomaji.startsWith(normalizedQuery) ||
                    (itemEnglish.isNotEmpty() && normalizedQuery.startsWith(itemEnglish)) ||
                    (itemRomaji.isNotEmpty() && normalizedQuery.startsWith(itemRomaji))
            }
        if (prefixMatch != null) return prefixMatch

        return results.firstOrNull()
    }

    // ── Quality inference ─────────────────────────────────────────────────

    internal fun inferQuality(rawQuality: String?): Int {
        // Missing, blank or unrecognised labels, such as "auto", default to 1080. Otherwise the
        // first matching check wins: "4K" lowercases to "4k" and gives 2160, and "720p" gives 720.
        if (rawQuality.isNullOrBlank()) return 1080
        val q = rawQuality.lowercase()
        return when {
            q.contains("2160") || q.contains("4k") -> 2160
            q.contains("1080") -> 1080
            q.contains("720") -> 720
            q.contains("480") -> 480
            q.contains("360") -> 360
            else -> 1080
        }
    }

    // ── GraphQL: lookup by anilistId ──────────────────────────────────────

    private fun lookupByAnilistId(anilistId: Int): AnimeItem? {
        // The three lookups differ only in the filter argument and in the variable's GraphQL type,
        // and they share querySingleAnime for the request and parsing.
        val graphQuery =
            """query(${'$'}id: Int!) {
  anime(anilistId: ${'$'}id) {
    id
    anilistId
    malId
    titleEnglish
    titleRomaji
    episodeCount
    tmdbId
  }
}"""
        return querySingleAnime(graphQuery, "id", anilistId)
    }

    // ── GraphQL: lookup by malId ──────────────────────────────────────────

    private fun lookupByMalId(malId: Int): AnimeItem? {
        val graphQuery =
            """query(${'$'}id: Int!) {
  anime(malId: ${'$'}id) {
    id
    anilistId
    malId
    titleEnglish
    titleRomaji
    episodeCount
    tmdbId
  }
}"""
        return querySingleAnime(graphQuery, "id", malId)
    }

    // ── GraphQL: lookup by tmdbId ─────────────────────────────────────────

    private fun lookupByTmdbId(tmdbId: String): AnimeItem? {
        // The variable is declared String! here, so querySingleAnime serialises this value as a
        // JSON string rather than a number.
        val graphQuery =
            """query(${'$'}id: String!) {
  anime(tmdbId: ${'$'}id) {
    id
    anilistId
    malId
    titleEnglish
    titleRomaji
    episodeCount
    tmdbId
  }
}"""
        return querySingleAnime(graphQuery, "id", tmdbId)
    }

    // ── Shared single-anime query helper ──────────────────────────────────

    private fun querySingleAnime(
        graphQuery: String,
        varKey: String,
        varValue: Any,
    ): AnimeItem? {
        val bodyJson = JsonObject().apply {
            addProperty("query", graphQuery)
            val variables = JsonObject()
            // A Number becomes a JSON number and a String becomes a JSON string. A value of any
            // other type adds no variable.
            if (varValue is Number) variables.add(varKey, JsonPrimitive(varValue)) else if (varValue is String) variables.addProperty(varKey, varValue)
            add("variables", variables)
        }
        val jsonPayload = gson.toJson(bodyJson)

        val request =
            Request.Builder()
                .url(GQL_URL)
                .method("POST", jsonPayload.toRequestBody("application/json".toMediaType()))
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bodyStr = response.body?.string() ?: return null
                val json = gson.fromJson(bodyStr, JsonObject::class.java)
                // A GraphQL response can carry null data together with an errors field. A missing
                // or non-object data or anime field is treated as not found.
                val data = json?.get("data") as? JsonObject ?: return null
                val anime = data.get("anime") as? JsonObject ?: return null
                // A record without an id is treated as not found, because the REST calls need that
                // id.
                val id = anime.get("id")?.asString ?: return null

                AnimeItem(
                    id = id,
                    titleEnglish = anime.get("titleEnglish")?.takeIf { it !is JsonNull }?.asString,
                    titleRomaji = anime.get("titleRomaji")?.takeIf { it !is JsonNull }?.asString,
                    episodeCount = anime.get("episodeCount")?.takeIf { it !is JsonNull }?.asInt,
                    anilistId = anime.get("anilistId")?.takeIf { it !is JsonNull }?.asInt,
                    malId = anime.get("malId")?.takeIf { it !is JsonNull }?.asInt,
                    tmdbId = anime.get("tmdbId")?.takeIf { it !is JsonNull }?.asString,
                ).also {
                    Log.d(TAG, "AnimeX GQL resolved: ${it.id} ('${it.titleEnglish ?: it.titleRomaji}')")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "querySingleAnime error: ${e.message}")
            null
        }
    }

    // ── Main anime resolver ───────────────────────────────────────────────

    internal fun resolveAnime(
        title: String,
        tmdbId: Int,
        season: Int,
        isMovie: Boolean,
        anilistId: Int? = null,
    ): AnimeItem? {
        // Strategies run from the most specific id to a free-text search, and each returns on its
        // first success.
        if (anilistId != null && anilistId > 0) {
            val result = lookupByAnilistId(anilistId)
            if (result != null) {
                Log.d(TAG, "AnimeX: Resolved via provided anilistId $anilistId -> ${result.id}")
                return result
            }
        }

        // All id-based tiers are skipped when no positive TMDB id is given.
        if (tmdbId > 0) {
            val mapping = fetchAniZipMapping(tmdbId)
            if (mapping != null) {
                val mappedAnilistId = mapping.anilistId
                if (mappedAnilistId != null && mappedAnilistId > 0) {
                    val result = lookupByAnilistId(mappedAnilistId)
                    if (result != null) {
                        val resolvedTitle = result.titleEnglish ?: result.titleRomaji
                        Log.d(TAG, "AnimeX: Resolved via ani.zip anilistId $mappedAnilistId -> ${result.id} ('$resolvedTitle')")
                        return result
                    }
                }

                val malId = mapping.malId
                if (malId != null && malId > 0) {
                    val result = lookupByMalId(malId)
                    if (result != null) {
                        Log.d(TAG, "AnimeX: Resolved via ani.zip malId $malId -> ${result.id}")
                        return result
                    }
                }
            }

            // The direct TMDB lookup runs even when the mapping tiers failed or there was no
            // mapping at all.
            val directResult = lookupByTmdbId(tmdbId.toString())
            if (directResult != null) {
                // For a series, a one-episode entry under the same TMDB id is only logged and not
                // returned, which lets the title search below look for a fuller entry.
                val isSingleEp = directResult.episodeCount == 1
                if (!isMovie && season >= 1 && isSingleEp) {
                    Log.d(TAG, "AnimeX: tmdbId $tmdbId returned 1-episode item '${directResult.id}', checking if full series exists")
                } else {
                    Log.d(TAG, "AnimeX: Resolved via direct tmdbId $tmdbId -> ${directResult.id}")
                    return directResult
                }
            }
        }

        val cleanedTitle = cleanTitle(title)

        // Example: title "Frieren" with season 2 searches "Frieren Season 2" and then "Frieren 2".
        // A result counts only if one of its titles contains "Season 2" or "Frieren 2", ignoring
        // case.
        if (!isMovie && season > 1) {
            val seasonQueries = listOf("$cleanedTitle Season $season", "$cleanedTitle $season")
            for (sq in seasonQueries) {
                val sqResults = searchAnimeGql(sq)
                val seasonMatch =
                    sqResults.firstOrNull { item ->
                        item.titleEnglish?.contains("Season $season", true) == true ||
                            item.titleRomaji?.contains("Season $season", true) == true ||
                            item.titleEnglish?.contains("$cleanedTitle $season", true) == true ||
                            item.titleRomaji?.contains("$cleanedTitle $season", true) == true
                    }
                if (seasonMatch != null) {
                    Log.d(TAG, "AnimeX: Matched season $season entry: ${seasonMatch.id}")
                    return seasonMatch.copy(isSeasonSpecific = true)
                }
            }
        }

        // For later seasons the same two season queries are sent again before the plain title, but
        // here results are ranked by findBestMatch against the cleaned title instead of being
        // tested for the season text.
        val queries = mutableListOf<String>()
        if (!isMovie && season > 1) {
            queries.add("$cleanedTitle Season $season")
            queries.add("$cleanedTitle $season")
        }
        queries.add(cleanedTitle)

        for (q in queries) {
            val searchResults = searchAnimeGql(q)
            if (searchResults.isNotEmpty()) {
                // findBestMatch returns a value for any non-empty list, so the first query that
                // returns results ends the loop.
                val match = findBestMatch(cleanedTitle, searchResults, tmdbId)
                if (match != null) {
                    Log.d(TAG, "AnimeX: Resolved via search '$q' -> ${match.id}")
                    return match
                }
            }
        }

        return null
    }

    /**
     * limit caps how many candidates the server returns. Five are asked for by default.
     */
    private fun searchAnimeGql(
        query: String,
        limit: Int = 5,
    ): List<AnimeItem> {
        val vars = JsonObject().apply {
            addProperty("query", query)
            add("limit", JsonPrimitive(limit))
        }
        val payload = JsonObject().apply {
            addProperty(
                "query",
                """query(${'$'}query: String!, ${'$'}limit: Int) {
  searchAnime(query: ${'$'}query, limit: ${'$'}limit) {
    items {
      id
      anilistId
      malId
      tmdbId
      titleEnglish
      titleRomaji
      episodeCount
    }
  }
}""",
            )
            add("variables", vars)
        }
        val jsonPayload = gson.toJson(payload)

        val request =
            Request.Builder()
                .url(GQL_URL)
                .method("POST", jsonPayload.toRequestBody("application/json".toMediaType()))
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val bodyStr = response.body?.string() ?: return emptyList()
                val json = gson.fromJson(bodyStr, JsonObject::class.java)
                // Both data and searchAnime must be JSON objects, otherwise the search yields
                // nothing.
                val searchAnime = json?.get("data")?.let { if (it is JsonObject) it.get("searchAnime") as? JsonObject else null } ?: return emptyList()
                val items = searchAnime.get("items") as? JsonArray ?: return emptyList()

                val results = mutableListOf<AnimeItem>()
                // Elements that are not objects or that lack an id are skipped. Server order is
                // kept, which matters because findBestMatch takes the first item that passes each
                // tier.
                for (el in items) {
                    val obj = el as? JsonObject ?: continue
                    val id = obj.get("id")?.takeIf { it !is JsonNull }?.asString ?: continue
                    results.add(
                        AnimeItem(
                            id = id,
                            titleEnglish = obj.get("titleEnglish")?.takeIf { it !is JsonNull }?.asString,
                            titleRomaji = obj.get("titleRomaji")?.takeIf { it !is JsonNull }?.asString,
                            episodeCount = obj.get("episodeCount")?.takeIf { it !is JsonNull }?.asInt,
                            anilistId = obj.get("anilistId")?.takeIf { it !is JsonNull }?.asInt,
                            malId = obj.get("malId")?.takeIf { it !is JsonNull }?.asInt,
                            tmdbId = obj.get("tmdbId")?.takeIf { it !is JsonNull }?.asString,
                        ),
                    )
                }
                results
            }
        } catch (e: Exception) {
            Log.w(TAG, "searchAnimeGql failed for '$query': ${e.message}")
            emptyList()
        }
    }

    // ── URL Transformers ──────────────────────────────────────────────────

    internal fun transformSourceUrl(
        rawUrl: String,
        serverId: String,
    ): String {
        var finalUrl = rawUrl
        // Only providers whose id starts with "shiro" are transformed; every other URL passes
        // through unchanged.
        if (serverId.startsWith("shiro")) {
            val trimmed = rawUrl.trim()
            // The value is decoded only if it has an even length of at least 8 and is made up
            // entirely of hex digits. Anything else is treated as an ordinary URL.
            if (trimmed.length >= 8 && trimmed.length % 2 == 0 && trimmed.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                try {
                    // Hex-encoded URL, each byte XORed with 0x89
                    val decoded =
                        buildString {
                            // Each pair of hex digits gives one byte, and the XORed value is
                            // appended as a single char.
                            for (i in 0 until trimmed.length step 2) {
                                val hex = trimmed.substring(i, i + 2)
                                val byteVal = (hex.toInt(16) xor 0x89)
                                append(byteVal.toChar())
                            }
                        }
                    // The decoded text replaces the raw value only if it starts with "http". An
                    // origin query parameter is then appended to it.
                    if (decoded.startsWith("http")) {
                        finalUrl = "$decoded&origin=https://kem.clvd.xyz/"
                    }
                } catch (_: Exception) {
                }
            }
        }
        return finalUrl
    }

    // ── Extract ───────────────────────────────────────────────────────────

    /**
     * The shared extractor entry point: the anime lookup of extractWithAbsolute (AbsoluteExtraction)
     * with no absolute number and no known AniList id.
     */
    override suspend fun extract(
        tmdbId: Int,
        mediaType: String,
        season: Int?,
        episode: Int?,
        title: String?,
        year: Int?,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ) = extractWithAbsolute(
        title = title,
        mediaType = mediaType,
        season = season,
        episode = episode,
        absoluteNumber = null,
        tmdbId = tmdbId,
        knownAnilistId = null,
        subtitleCallback = subtitleCallback,
        callback = callback
    )

    suspend fun extract(
        contentId: Int,
        title: String,
        season: Int?,
        episode: Int?,
        isDub: String,
        year: Int?,
        onSourceFound: suspend (ExtractedSource) -> Unit,
        onSubtitleFound: suspend (ExtractedSubtitle) -> Unit,
    ) = extractWithAbsolute(contentId, title, season, episode, isDub, year, null, onSourceFound = onSourceFound, onSubtitleFound = onSubtitleFound)

    /**
     * extract passes its isDub string here as mediaType and no absolute episode. That string
     * therefore needs to contain "anime" for anything to be fetched, and "dub" to select dub
     * providers.
     */
    suspend fun extractWithAbsolute(
        tmdbId: Int,
        title: String,
        season: Int?,
        episode: Int?,
        mediaType: String,
        year: Int?,
        absoluteEpisode: Int?,
        anilistId: Int? = null,
        onSourceFound: suspend (ExtractedSource) -> Unit,
        onSubtitleFound: suspend (ExtractedSubtitle) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // Dub detection is a case-insensitive substring test: "anime-dub" selects dub and "anime"
        // alone selects sub.
        val isDub = mediaType.contains("dub", ignoreCase = true)
        val category = if (isDub) "dub" else "sub"
        // A missing season or episode is treated as 1.
        val season = season ?: 1
        val episodeNum = episode ?: 1

        if (!mediaType.contains("anime", ignoreCase = true)) {
            Log.d(TAG, "AnimeX: Skipping AnimeX for non-anime media type '$mediaType'")
            return@withContext
        }

        // Assumes 13-episode seasons. Example: S3E5 gives (3 - 1) * 13 + 5 = 31, while any
        // season-1 episode keeps its own number.
        val calculatedAbsolute =
            if (season > 1) {
                (season - 1) * 13 + episodeNum
            } else {
                episodeNum
            }

        // Order is the per-season number, then the supplied absolute number, then the computed
        // one, with duplicates skipped. Example: S3E5 with absoluteEpisode 29 gives [5, 29, 31].
        val epsToTry = mutableListOf(episodeNum)
        if (absoluteEpisode != null && absoluteEpisode !in epsToTry) epsToTry.add(absoluteEpisode)
        if (calculatedAbsolute !in epsToTry) epsToTry.add(calculatedAbsolute)
        if (season == 1 && episodeNum != absoluteEpisode) epsToTry.add(episodeNum)

        // A provided AniList id is tried here first. resolveAnime is then called without it, so
        // the same failed lookup is not repeated.
        val anime: AnimeItem? =
            if (anilistId != null && anilistId > 0) {
                val res = lookupByAnilistId(anilistId)
                if (res != null) {
                    Log.d(TAG, "AnimeX: Resolved via provided anilistId $anilistId -> ${res.id}")
                    res
                } else {
                    Log.d(TAG, "AnimeX: provided anilistId $anilistId lookup failed, falling back")
                    // isMovie is passed as true, so resolveAnime skips both its one-episode check
                    // and its season searches and searches the cleaned title alone.
                    resolveAnime(title, tmdbId, season, true)
                }
            } else {
                resolveAnime(title, tmdbId, season, true)
            }

        // If the anime cannot be resolved, nothing is emitted.
        if (anime == null) {
            Log.d(TAG, "AnimeX: Failed to resolve anime for '$title' S${season}E$episodeNum")
            return@withContext
        }

        Log.d(
            TAG,
            "AnimeX: Processing ${anime.id} '${anime.titleEnglish ?: anime.titleRomaji}' S${season}E$episodeNum",
        )

        for (epNum in epsToTry) {
            val serverResult = fetchServers(anime.id, epNum) ?: continue
            // Only providers for the requested audio track are considered. An empty list moves on
            // to the next episode number.
            val providerIds = if (isDub) serverResult.dubProviders else serverResult.subProviders
            if (providerIds.isEmpty()) continue

            // sortedBy is stable, so providers with equal rank, including all the unranked ones at
            // 100, keep the server's order.
            val sortedProviders =
                providerIds.sortedBy { item ->
                    val idx = PRIORITY_PROVIDERS.indexOfFirst { item.id.contains(it, true) }
                    if (idx != -1) idx else 100
                }

            var epSuccess = false
            for (provider in sortedProviders) {
                // A provider whose request fails, or that returns no sources, is skipped in favour
                // of the next one.
                val sourceResult = fetchSources(anime.id, epNum, category, provider.id) ?: continue
                if (sourceResult.sources.isNullOrEmpty()) continue

                // Every non-blank URL from this provider is emitted, not just the first one.
                sourceResult.sources.forEach { source ->
                    val rawUrl = source.url ?: return@forEach
                    if (rawUrl.isBlank()) return@forEach

                    val finalUrl = transformSourceUrl(rawUrl, provider.id)

                    val quality = inferQuality(source.quality)

                    // Referer and Origin are always the site's own address. The label shows the
                    // provider id, the raw quality text and the audio track.
                    onSourceFound(
                        ExtractedSource(
                            url = finalUrl,
                            quality = quality,
                            referer = "https://animex.one/",
                            providerName = "AnimeX ${provider.id} - ${source.quality ?: "unknown"} ($category)",
                            headers = mapOf("Referer" to "https://animex.one/", "Origin" to "https://animex.one"),
                        ),
                    )
                    // Marks that at least one playable URL was emitted for this episode number.
                    epSuccess = true
                }

                // Tracks are emitted for every provider that returned a non-empty source list,
                // even if all of its URLs were blank, so subtitles can come from more than one
                // provider.
                sourceResult.tracks?.forEach { track ->
                    val subUrl = track.url
                    if (subUrl.isNullOrBlank()) return@forEach
                    onSubtitleFound(
                        ExtractedSubtitle(
                            url = subUrl,
                            language = track.label ?: track.lang ?: "Unknown",
                        ),
                    )
                }

                // The first provider that yields a URL ends the provider loop for this episode
                // number.
                if (epSuccess) break
            }
            // Once an episode number has produced sources, the remaining candidate numbers are not
            // tried.
            if (epSuccess) break
        }
    }
}
