/*
 * The default VOD provider: talks to the MovieBox mobile API directly, on the first host of the
 * configured moviebox_domains (else the saved MovieBox domain). Answers are plain JSON whose fields
 * sit under "data" or at the root. Links for one title are gathered by loadLinksCoroutine, which
 * walks the title's dubs and adds the external sources; the captions, the DASH policy and the
 * placeholder checks it relies on live in the companion. The static helpers are the bodies of the
 * init blocks that the decompiled mapper classes (DirectSearchMapper, DirectLinkLoader,
 * ProviderLinkLoader, EpisodeMapper, ExtractorLinkMapper, SubtitleLinkMapper, ProviderCallback)
 * forward to. Those helpers hand back Unit as a value (Unit?), since the Java classes return
 * what they get from them.
 */
package com.telsara.app.providers

import android.net.Uri
import android.util.Base64
import android.util.Log
import app.channels.ConfigManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.telsara.app.util.ConfigHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class DirectMovieBoxProvider : MainAPI() {
    override var name: String = "DirectMovieBoxProvider"
    override var mainUrl: String = activeHost
    override val hasMainPage: Boolean = true
    override val supportedTypes: Set<TvType> = setOf(TvType.Movie, TvType.TvSeries, TvType.Anime, TvType.AsianDrama)
    /** The home rows: the ranking lists that the config names (homerankingMovie), by list id. */
    override val mainPage: List<MainPageData>
        get() = ConfigManager.homeRankingList.map { MainPageData(it.id, it.title) }

    /** One playable stream of a dub, from play-info or from the resource list. */
    data class DirectStream(
        val id: String,
        val format: String,
        val url: String,
        val resolutions: String,
        val signCookie: String?
    )

    /** One audio version of a title; each dub is its own subject. */
    data class DirectDub(
        @SerializedName("subjectId") val subjectId: String? = null,
        @SerializedName("lanName") val lanName: String? = null,
        @SerializedName("lanCode") val lanCode: String? = null,
        @SerializedName("type") val type: Int? = null
    )

    /** What a movie or an episode carries as its data, read back by loadLinks. */
    data class DirectLoadData(
        @SerializedName("id") val id: String? = null,
        @SerializedName("season") val season: Int? = null,
        @SerializedName("episode") val episode: Int? = null,
        @SerializedName("tmdbId") val tmdbId: Int? = null,
        @SerializedName("tmdbTitle") val tmdbTitle: String? = null,
        @SerializedName("tmdbMediaType") val tmdbMediaType: String? = null,
        @SerializedName("isAnime") val isAnime: Boolean? = null,
        @SerializedName("dubs") val dubs: List<DirectDub>? = null,
        @SerializedName("isShort") val isShort: Boolean? = null
    )

    /** One subject as the list, search and detail answers give it. */
    data class DirectItemStub(
        @SerializedName("subjectId") val subjectId: String? = null,
        @SerializedName("subjectType") val subjectType: Int? = null,
        @SerializedName("title") val title: String? = null,
        @SerializedName("description") val description: String? = null,
        @SerializedName("releaseDate") val releaseDate: String? = null,
        @SerializedName("duration") val duration: Int? = null,
        @SerializedName("genre") val genre: String? = null,
        @SerializedName("cover") val cover: DirectImage? = null,
        @SerializedName("stills") val stills: DirectImage? = null,
        @SerializedName("countryName") val countryName: String? = null,
        @SerializedName("imdbRatingValue") val imdbRatingValue: String? = null,
        @SerializedName("corner") val corner: String? = null,
        @SerializedName("trailer") val trailer: String? = null,
        @SerializedName("dubs") val dubs: List<DirectDub>? = null
    ) {
        /** subjectType 2 is a series, 7 an anime; everything else is a movie. */
        fun tvType(): TvType = when (subjectType) {
            2 -> TvType.TvSeries
            7 -> TvType.Anime
            else -> TvType.Movie
        }

        fun year(): Int? = releaseDate?.take(4)?.toIntOrNull()

        fun genres(): List<String> = genre?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

        companion object {
            /** The full form used for search results. */
            @JvmStatic
            fun toSearchItems(stub: DirectItemStub, response: SearchResponse): Unit? {
                toSearchStubs(stub, response)
                response.description = stub.description
                response.genres = stub.genres()
                response.trailerUrl = stub.trailer
                response.quality = stub.corner
                return Unit
            }

            /** The short form used in rows: poster, backdrop, year and rating. */
            @JvmStatic
            fun toSearchStubs(stub: DirectItemStub, response: SearchResponse): Unit? {
                response.posterUrl = stub.cover?.url
                response.backdropUrl = stub.stills?.url
                response.year = stub.year()
                response.rating = stub.imdbRatingValue
                response.providerName = "DirectMovieBoxProvider"
                return Unit
            }
        }
    }

    data class DirectImage(@SerializedName("url") val url: String? = null)

    /** A finished answer: its HTTP code and its payload text (null when the call failed). */
    data class DirectResponse(val code: Int, val q: String?)

    private fun DirectItemStub.toSearchResponse(full: Boolean): SearchResponse {
        val stub = this
        val data = Gson().toJson(DirectLoadData(id = subjectId, tmdbTitle = title,
            tmdbMediaType = if (tvType() == TvType.Movie) "movie" else "tv", dubs = dubs))
        return newMovieSearchResponse(title ?: "", data, tvType(), false) {
            if (full) DirectItemStub.toSearchItems(stub, this) else DirectItemStub.toSearchStubs(stub, this)
        }
    }

    private fun itemsOf(payload: String?): List<DirectItemStub> {
        if (payload.isNullOrBlank()) return emptyList()
        return try {
            val root = JSONObject(payload)
            val data = root.optJSONObject("data") ?: root
            val arr = data.optJSONArray("items") ?: data.optJSONArray("subjectList") ?: return emptyList()
            val gson = Gson()
            (0 until arr.length()).map { gson.fromJson(arr.getJSONObject(it).toString(), DirectItemStub::class.java) }
        } catch (e: Exception) {
            Log.w("DirectMovieBoxProvider", "Bad list payload: ${e.message}")
            emptyList()
        }
    }

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        val channel = request.data.substringBefore(";")
        val res = doGet("/wefeed-mobile-bff/subject-api/list?channelId=${Uri.encode(channel)}&page=$page&perPage=24",
            Locale.getDefault().language, TimeZone.getDefault().id)
        val items = itemsOf(res.q).map { it.toSearchResponse(false) }
        return newHomePageResponse(request.name, items.applyParentalControl())
    }

    override suspend fun search(query: String): List<SearchResponse> = searchMovies(query, 1, 20, 0)

    override suspend fun searchPaged(query: String, page: Int, type: Int, sort: Int): List<SearchResponse> =
        searchMovies(query, page, type, 0)

    /** One page of search results; subjectType 0 searches every kind. */
    suspend fun searchMovies(query: String, page: Int, perPage: Int, subjectType: Int): List<SearchResponse> {
        val res = doGet("/wefeed-mobile-bff/subject-api/search?keyword=${Uri.encode(query)}&page=$page&perPage=$perPage&subjectType=$subjectType",
            Locale.getDefault().language, TimeZone.getDefault().id)
        return itemsOf(res.q).map { it.toSearchResponse(true) }.applyParentalControl()
    }

    override suspend fun filterContent(
        channelId: String,
        page: Int,
        perPage: Int,
        genre: String?,
        country: String?,
        year: String?,
        sort: String?,
        classify: String?,
        typeId: Int
    ): List<SearchResponse> {
        val query = StringBuilder("/wefeed-mobile-bff/subject-api/filter?channelId=${Uri.encode(channelId)}&page=$page&perPage=$perPage")
        genre?.let { query.append("&genre=").append(Uri.encode(it)) }
        country?.let { query.append("&country=").append(Uri.encode(it)) }
        year?.let { query.append("&year=").append(Uri.encode(it)) }
        sort?.let { query.append("&sort=").append(Uri.encode(it)) }
        classify?.let { query.append("&classify=").append(Uri.encode(it)) }
        if (typeId > 0) query.append("&typeId=").append(typeId)
        val res = doGet(query.toString(), Locale.getDefault().language, TimeZone.getDefault().id)
        return itemsOf(res.q ?: throw ErrorLoadingException("Could not load the list")).map { it.toSearchResponse(true) }.applyParentalControl()
    }

    override suspend fun load(url: String): LoadResponse {
        val loadData = try { Gson().fromJson(url, DirectLoadData::class.java) } catch (e: Exception) { null }
            ?: DirectLoadData(id = url)
        val subjectId = loadData.id ?: throw ErrorLoadingException("No subject id")
        val res = doGet("/wefeed-mobile-bff/subject-api/get?subjectId=${Uri.encode(subjectId)}",
            Locale.getDefault().language, TimeZone.getDefault().id)
        val payload = res.q ?: throw ErrorLoadingException("No details for $subjectId")
        val root = JSONObject(payload)
        val data = root.optJSONObject("data") ?: root
        val gson = Gson()
        val subject = gson.fromJson((data.optJSONObject("subject") ?: data).toString(), DirectItemStub::class.java)
        val title = subject.title ?: loadData.tmdbTitle ?: ""
        val mediaType = if (subject.tvType() == TvType.Movie) "movie" else "tv"
        val cast = ArrayList<ActorData>()
        data.optJSONArray("stars")?.let { arr ->
            for (i in 0 until arr.length()) {
                val star = arr.getJSONObject(i)
                val starName = star.optString("name")
                if (starName.isNotBlank()) {
                    cast.add(ActorData(Actor(starName, star.optString("avatarUrl").ifBlank { null }),
                        star.optString("character").ifBlank { null }))
                }
            }
        }
        val recommendations = itemsOf(data.optJSONObject("recommendations")?.toString()).map { it.toSearchResponse(false) }
        val genres = ArrayList(subject.genres())
        val audio = subject.dubs.orEmpty().mapNotNull { it.lanName }
        val base = DirectLoadData(id = subject.subjectId ?: subjectId, tmdbId = loadData.tmdbId, tmdbTitle = title,
            tmdbMediaType = mediaType, isAnime = subject.tvType() == TvType.Anime, dubs = subject.dubs,
            isShort = loadData.isShort)

        val seasons = data.optJSONObject("resource")?.optJSONArray("seasons")
        if (subject.tvType() == TvType.Movie || seasons == null || seasons.length() == 0) {
            return newMovieLoadResponse(title, url, subject.tvType(), gson.toJson(base)) {
                buildMovieLoadResponse(title, subject.year(), subject.description, genres, 0, subject.duration, cast,
                    recommendations, subject.cover?.url, subject.trailer, audio, subject.countryName, subject.corner,
                    subject.imdbRatingValue, this)
            }
        }
        val episodes = ArrayList<Episode>()
        for (i in 0 until seasons.length()) {
            val season = seasons.getJSONObject(i)
            val se = season.optInt("se", 0)
            if (se <= 0) continue
            for (ep in 1..season.optInt("maxEp", 0)) {
                episodes.add(newEpisode(gson.toJson(base.copy(season = se, episode = ep))) {
                    applyEpisodeNumbers(se, ep, this)
                })
            }
        }
        return newTvSeriesLoadResponse(title, url, subject.tvType(), episodes) {
            buildSeriesLoadResponse(title, subject.year(), subject.description, genres, subject.duration, cast,
                recommendations, subject.cover?.url, subject.trailer, audio, subject.countryName, subject.corner,
                subject.imdbRatingValue, this)
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean {
        val media = try { Gson().fromJson(data, DirectLoadData::class.java) } catch (e: Exception) { null } ?: return false
        val lang = Locale.getDefault().language
        val tz = TimeZone.getDefault().id
        // Without a dub list the title's own subject is the only target.
        val dubs = media.dubs?.filter { !it.subjectId.isNullOrBlank() }?.ifEmpty { null }
            ?: listOf(DirectDub(subjectId = media.id, lanName = "Original"))
        val sortedTargets = dubs.sortedWith(DubPreferenceComparator(lang))
        val seenSubtitleUrls = LinkedHashSet<String>()
        var found = false
        coroutineScope {
            loadLinksCoroutine(this@DirectMovieBoxProvider, sortedTargets, media, lang, tz,
                { link -> found = true; callback(link) }, seenSubtitleUrls, subtitleCallback, media.tmdbId ?: 0)
        }
        return found
    }

    companion object {
        private const val TAG = "DirectMovieBoxProvider"

        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        /** Stream id to (season, episode), for every stream handed out so far. */
        @JvmStatic
        val playStreamsMap: MutableMap<String, Pair<Int, Int>> = ConcurrentHashMap()

        /** The host requests go to: the first configured MovieBox domain, else the saved one. */
        @JvmStatic
        val activeHost: String
            get() = ConfigManager.movieboxDomains.split(",").map { it.trim() }.firstOrNull { it.isNotEmpty() }
                ?.removeSuffix("/") ?: ConfigHelper.getMovieBoxDomain().removeSuffix("/")

        @JvmStatic
        fun getUserAgent(): String =
            "Mozilla/5.0 (Linux; Android ${android.os.Build.VERSION.RELEASE}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"

        /** GETs one API path on the active host; a failed call gives a null payload. */
        @JvmStatic
        suspend fun doGet(path: String, lang: String, tz: String): DirectResponse = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(activeHost + path)
                    .header("User-Agent", getUserAgent())
                    .header("Accept-Language", lang)
                    .header("X-Client-Timezone", tz)
                    .get()
                    .build()
                client.newCall(request).execute().use { res ->
                    if (res.code == 403) onApiForbidden?.invoke()
                    DirectResponse(res.code, if (res.isSuccessful) res.body?.string() else null)
                }
            } catch (e: Exception) {
                Log.w(TAG, "GET $path failed: ${e.message}")
                DirectResponse(0, null)
            }
        }

        /**
         * A sign cookie may carry a CloudFront-style policy whose resource names the DASH manifest;
         * that manifest is returned, else null.
         */
        @JvmStatic
        fun resolveDashManifestFromPolicy(signCookie: String?): String? {
            if (signCookie.isNullOrBlank()) return null
            val policy = signCookie.split(";").map { it.trim() }
                .firstOrNull { it.startsWith("CloudFront-Policy=") }?.substringAfter("=") ?: return null
            return try {
                val json = String(Base64.decode(policy.replace('-', '+').replace('_', '=').replace('~', '/'), Base64.DEFAULT))
                val resource = JSONObject(json).optJSONArray("Statement")?.optJSONObject(0)?.optString("Resource")
                resource?.takeIf { it.contains(".mpd") }?.substringBefore("*")
            } catch (e: Exception) {
                null
            }
        }

        /** The API answers an unavailable episode with a short placeholder clip instead of the video. */
        @JvmStatic
        fun isPlaceholderVideo(url: String, format: String?): Boolean {
            if (url.isBlank()) return true
            val lower = url.lowercase()
            return lower.contains("placeholder") || lower.contains("/default_video") ||
                (format.equals("MP4", ignoreCase = true) && lower.contains("/22s"))
        }

        /** Fetches the captions of one stream and passes each file to callback. */
        @JvmStatic
        suspend fun loadCaptions(
            id: String,
            subjectId: String,
            se: Int,
            ep: Int,
            sh: String,
            tz: String,
            fallbackFormat: String,
            playInfoId: String?,
            callback: (SubtitleFile) -> Unit
        ) {
            val path = "/wefeed-mobile-bff/subject-api/get-stream-captions?subjectId=${Uri.encode(subjectId)}" +
                "&streamId=${Uri.encode(playInfoId ?: id)}&format=${Uri.encode(fallbackFormat)}&se=$se&ep=$ep"
            val payload = doGet(path, sh, tz).q ?: return
            try {
                val root = JSONObject(payload)
                val data = root.optJSONObject("data") ?: root
                val arr = data.optJSONArray("extCaptions") ?: data.optJSONArray("captions") ?: return
                for (i in 0 until arr.length()) {
                    val c = arr.getJSONObject(i)
                    val url = c.optString("url")
                    if (url.isBlank()) continue
                    callback(SubtitleFile(c.optString("lanName").ifBlank { c.optString("lan", "Unknown") }, url))
                }
            } catch (e: Exception) {
                Log.w(TAG, "Captions for $subjectId failed: ${e.message}")
            }
        }

        /** The init block of a movie's LoadResponse. */
        @JvmStatic
        fun buildMovieLoadResponse(
            title: String?, year: Int?, plot: String?, tags: ArrayList<*>?, type: Int, duration: Int?,
            actors: ArrayList<*>?, recommendations: List<*>?, posterUrl: String?, trailerUrl: String?,
            audioLanguages: List<*>?, country: String?, corner: String?, score: String?, response: LoadResponse
        ): Unit? {
            applyLoadDetails(TAG, title, year, plot, tags, duration, actors, recommendations, posterUrl, trailerUrl,
                audioLanguages, country, corner, score, response)
            return Unit
        }

        /** The init block of a series' LoadResponse. */
        @JvmStatic
        fun buildSeriesLoadResponse(
            title: String?, year: Int?, plot: String?, tags: ArrayList<*>?, duration: Int?, actors: ArrayList<*>?,
            recommendations: List<*>?, posterUrl: String?, trailerUrl: String?, audioLanguages: List<*>?,
            country: String?, corner: String?, score: String?, response: LoadResponse
        ): Unit? {
            applyLoadDetails(TAG, title, year, plot, tags, duration, actors, recommendations, posterUrl, trailerUrl,
                audioLanguages, country, corner, score, response)
            return Unit
        }


        /** The init block of each episode: its season and number. */
        @JvmStatic
        fun applyEpisodeNumbers(season: Int, episode: Int, target: Episode): Unit? {
            target.season = season
            target.episode = episode
            return Unit
        }

        @JvmStatic
        fun mapExtractorLink(callback: (ExtractorLink) -> Unit, link: ExtractorLink): Unit? {
            callback(link)
            return Unit
        }

        /** Passes a caption on only the first time its cleaned URL is seen. */
        @JvmStatic
        fun directSubtitleCallback(seen: LinkedHashSet<String>, callback: (SubtitleFile) -> Unit, file: SubtitleFile): Unit? {
            if (seen.add(file.url.replace("`", "").replace("\"", "").trim())) {
                callback(file)
            }
            return Unit
        }

        /** The init block of a stream's ExtractorLink: headers, quality and the dub's language. */
        @JvmStatic
        fun handleDirectLink(stream: DirectStream, provider: DirectMovieBoxProvider, dub: DirectDub, link: ExtractorLink): Unit? {
            if (stream.format.equals("MP4", ignoreCase = true) || stream.url.endsWith(".mp4")) {
                link.referer = ""
                link.headers = emptyMap()
            } else {
                val host = "https?://[^/]+".toRegex().find(stream.url)?.value ?: activeHost
                val headers = mutableMapOf("Referer" to "$host/", "User-Agent" to getUserAgent())
                if (!stream.signCookie.isNullOrBlank()) headers["Cookie"] = stream.signCookie
                link.referer = "$host/"
                link.headers = headers
            }
            link.quality = provider.getQualityFromName(stream.resolutions)
            link.lang = dub.lanCode
            link.type = dub.type
            return Unit
        }

        /** TMDB look-ups for the external sources: the id of a title, and its IMDb id. */
        object TmdbClient {
            data class Match(val tmdbId: Int, val title: String, val year: Int?)

            private fun endpoint(): String = ConfigManager.tmdbApiEndpoint.ifBlank { "https://api.themoviedb.org/3" }.removeSuffix("/")

            private suspend fun get(path: String): JSONObject? = withContext(Dispatchers.IO) {
                try {
                    val sep = if (path.contains("?")) "&" else "?"
                    val request = Request.Builder().url(endpoint() + path + sep + "api_key=" + ConfigManager.tmdbApiKey).get().build()
                    client.newCall(request).execute().use { res ->
                        if (res.isSuccessful) JSONObject(res.body?.string() ?: "{}") else null
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "TMDB $path failed: ${e.message}")
                    null
                }
            }

            /** type 2 searches series, anything else movies; the first result wins. */
            suspend fun search(title: String, year: Int?, type: Int): Match? {
                if (title.isBlank()) return null
                val kind = if (type == 2) "tv" else "movie"
                val yearParam = year?.let { if (type == 2) "&first_air_date_year=$it" else "&year=$it" } ?: ""
                val first = get("/search/$kind?query=${Uri.encode(title)}$yearParam")?.optJSONArray("results")?.optJSONObject(0)
                    ?: return null
                val date = first.optString("release_date").ifBlank { first.optString("first_air_date") }
                return Match(first.optInt("id"), first.optString("title").ifBlank { first.optString("name") },
                    date.take(4).toIntOrNull())
            }

            suspend fun getImdbId(tmdbId: Int, isSeries: Boolean): String? {
                val json = get("/${if (isSeries) "tv" else "movie"}/$tmdbId/external_ids") ?: return null
                return json.optString("imdb_id").ifBlank { null }
            }
        }
    }
}
