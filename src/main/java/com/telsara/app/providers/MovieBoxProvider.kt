/*
 * The MovieBox provider reached through the app's own proxy (config movieProvider "proxy"): every
 * request goes to the configured movieApiUrl, and every answer comes back with its payload
 * encrypted under "data", which ResponseWrapper.parsedSafeDecrypt opens before Gson reads it into
 * the Media / MediaDetail shapes below. The static helpers at the bottom are the bodies of the
 * init blocks of the calls below; the decompiled mapper classes (ItemsSearchMapper,
 * MovieBoxLinkLoader, ProviderLinkLoader, SeasonEpisodeMapper, ExtractorLinkMapper, ProviderCallback)
 * forward to the same helpers. Those helpers hand back Unit as a value (Unit?), since the Java classes return
 * what they get from them.
 */
package com.telsara.app.providers

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import app.channels.ConfigManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class MovieBoxProvider : MainAPI() {
    override var name: String = "MovieBoxProvider"
    override var mainUrl: String = ConfigManager.movieApiUrl
    override val hasMainPage: Boolean = true
    override val supportedTypes: Set<TvType> = setOf(TvType.Movie, TvType.TvSeries, TvType.Anime, TvType.AsianDrama)
    /** The home rows: the config's ranking lists (homerankingMovie), which /movies/home serves. */
    override val mainPage: List<MainPageData>
        get() = ConfigManager.homeRankingList.map { MainPageData(it.id, it.title) }

    /** One page of subjects, or one play answer, as the proxy returns it. */
    data class Media(
        @SerializedName("code") val code: Int? = null,
        @SerializedName("message") val message: String? = null,
        @SerializedName("data") val data: Data? = null
    ) {
        data class Data(
            @SerializedName("items") val items: List<Items>? = null,
            @SerializedName("subjectList") val subjectList: List<Items>? = null,
            @SerializedName("hasMore") val hasMore: Boolean? = null,
            @SerializedName("streams") val streams: List<Streams>? = null,
            @SerializedName("captions") val captions: List<Captions>? = null,
            @SerializedName("dubs") val dubs: List<Dub>? = null
        ) {
            data class Streams(
                @SerializedName("id") val id: String? = null,
                @SerializedName("format") val format: String? = null,
                @SerializedName("url") val url: String? = null,
                @SerializedName("resolutions") val resolutions: String? = null,
                @SerializedName("signCookie") val signCookie: String? = null
            )

            data class Captions(
                @SerializedName("lan") val lan: String? = null,
                @SerializedName("lanName") val lanName: String? = null,
                @SerializedName("url") val url: String? = null
            )
        }
    }

    /** The detail answer for one subject: the subject itself, its cast and its seasons. */
    data class MediaDetail(
        @SerializedName("code") val code: Int? = null,
        @SerializedName("data") val data: Data? = null
    ) {
        data class Data(
            @SerializedName("subject") val subject: Items? = null,
            @SerializedName("stars") val stars: List<Star>? = null,
            @SerializedName("resource") val resource: Resource? = null,
            @SerializedName("recommendations") val recommendations: List<Items>? = null
        ) {
            data class Star(
                @SerializedName("name") val name: String? = null,
                @SerializedName("character") val character: String? = null,
                @SerializedName("avatarUrl") val avatarUrl: String? = null
            )

            data class Resource(
                @SerializedName("seasons") val seasons: List<Seasons>? = null
            ) {
                data class Seasons(
                    @SerializedName("se") val se: Int? = null,
                    @SerializedName("maxEp") val maxEp: Int? = null
                )
            }
        }
    }

    /** One subject (movie or series) as listed by the proxy. */
    data class Items(
        @SerializedName("subjectId") val subjectId: String? = null,
        @SerializedName("subjectType") val subjectType: Int? = null,
        @SerializedName("title") val title: String? = null,
        @SerializedName("description") val description: String? = null,
        @SerializedName("releaseDate") val releaseDate: String? = null,
        @SerializedName("duration") val duration: Int? = null,
        @SerializedName("genre") val genre: String? = null,
        @SerializedName("cover") val cover: String? = null,
        @SerializedName("backdrop") val backdrop: String? = null,
        @SerializedName("countryName") val countryName: String? = null,
        @SerializedName("imdbRatingValue") val imdbRatingValue: String? = null,
        @SerializedName("trailerUrl") val trailerUrl: String? = null,
        @SerializedName("detailPath") val detailPath: String? = null,
        @SerializedName("corner") val corner: String? = null,
        @SerializedName("dubs") val dubs: List<Dub>? = null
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
            /** The short form used in rows: poster, year and rating. */
            @JvmStatic
            fun toSearchStubs(items: Items, response: SearchResponse): Unit? {
                response.posterUrl = items.cover
                response.year = items.year()
                response.rating = items.imdbRatingValue
                response.providerName = "MovieBoxProvider"
                return Unit
            }

            /** The full form used for search and filter results. */
            @JvmStatic
            fun toSearchItems(items: Items, response: SearchResponse): Unit? {
                toSearchStubs(items, response)
                response.description = items.description
                response.genres = items.genres()
                response.backdropUrl = items.backdrop
                response.trailerUrl = items.trailerUrl
                response.quality = items.corner
                return Unit
            }
        }
    }

    /** One audio version of a subject: each dub is its own subject id. */
    data class Dub(
        @SerializedName("subjectId") val subjectId: String? = null,
        @SerializedName("lanName") val lanName: String? = null,
        @SerializedName("lanCode") val lanCode: String? = null
    )

    /** What an episode or a movie carries as its data: the subject and the episode in it. */
    data class LinkData(
        @SerializedName("subjectId") val subjectId: String? = null,
        @SerializedName("detailPath") val detailPath: String? = null,
        @SerializedName("se") val se: Int = 0,
        @SerializedName("ep") val ep: Int = 0
    )

    private fun baseUrl(): String = ConfigManager.movieApiUrl.removeSuffix("/")

    private suspend fun get(path: String): ResponseWrapper? {
        val cacheKey = path
        responseCache[cacheKey]?.let { return it }
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(baseUrl() + path).get().build()
                client.newCall(request).execute().use { res ->
                    val wrapper = ResponseWrapper(res.body?.string() ?: "", res.code, baseUrl() + path)
                    if (res.code == 403) {
                        onApiForbidden?.invoke()
                        null
                    } else {
                        if (res.isSuccessful && !path.startsWith("/movies/play")) responseCache[cacheKey] = wrapper
                        wrapper
                    }
                }
            } catch (e: Exception) {
                Log.w("MovieBoxProvider", "GET $path failed: ${e.message}")
                null
            }
        }
    }

    private fun Items.toSearchResponse(full: Boolean): SearchResponse {
        val url = Gson().toJson(LinkData(subjectId, detailPath))
        val items = this
        return newMovieSearchResponse(title ?: "", url, tvType(), false) {
            if (full) Items.toSearchItems(items, this) else Items.toSearchStubs(items, this)
        }
    }

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        val media = get("/movies/home?channelId=${Uri.encode(request.data)}&page=$page")
            ?.parsedSafeDecrypt<Media>() ?: return HomePageResponse(emptyList(), request.name)
        val items = media.data?.items ?: media.data?.subjectList ?: emptyList()
        return newHomePageResponse(request.name, items.map { it.toSearchResponse(false) }.applyParentalControl())
    }

    override suspend fun search(query: String): List<SearchResponse> = searchPaged(query, 1)

    override suspend fun searchPaged(query: String, page: Int, type: Int, sort: Int): List<SearchResponse> {
        val media = get("/movies/search?keyword=${Uri.encode(query)}&page=$page&perPage=$type&sort=$sort")
            ?.parsedSafeDecrypt<Media>() ?: return emptyList()
        val items = media.data?.items ?: media.data?.subjectList ?: emptyList()
        return items.map { it.toSearchResponse(true) }.applyParentalControl()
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
        val query = StringBuilder("/movies/filter?channelId=${Uri.encode(channelId)}&page=$page&perPage=$perPage")
        genre?.let { query.append("&genre=").append(Uri.encode(it)) }
        country?.let { query.append("&country=").append(Uri.encode(it)) }
        year?.let { query.append("&year=").append(Uri.encode(it)) }
        sort?.let { query.append("&sort=").append(Uri.encode(it)) }
        classify?.let { query.append("&classify=").append(Uri.encode(it)) }
        if (typeId > 0) query.append("&typeId=").append(typeId)
        val media = get(query.toString())?.parsedSafeDecrypt<Media>() ?: throw ErrorLoadingException("Could not load the list")
        val items = media.data?.items ?: media.data?.subjectList ?: emptyList()
        return items.map { it.toSearchResponse(true) }.applyParentalControl()
    }

    override suspend fun load(url: String): LoadResponse {
        val link = try { Gson().fromJson(url, LinkData::class.java) } catch (e: Exception) { null }
            ?: LinkData(subjectId = url)
        val detail = get("/movies/detail?subjectId=${Uri.encode(link.subjectId ?: "")}")
            ?.parsedSafeDecrypt<MediaDetail>()
        val subject = detail?.data?.subject ?: throw ErrorLoadingException("No details for ${link.subjectId}")
        val title = subject.title ?: ""
        val cast = ArrayList(detail.data.stars.orEmpty().mapNotNull { star ->
            star.name?.let { ActorData(Actor(it, star.avatarUrl), star.character) }
        })
        val recommendations = detail.data.recommendations.orEmpty().map { it.toSearchResponse(false) }
        val genres = ArrayList(subject.genres())
        val audio = subject.dubs.orEmpty().mapNotNull { it.lanName }
        val seasons = detail.data.resource?.seasons.orEmpty().filter { (it.se ?: 0) > 0 }
        if (subject.tvType() == TvType.Movie || seasons.isEmpty()) {
            val data = Gson().toJson(LinkData(subject.subjectId ?: link.subjectId, subject.detailPath))
            return newMovieLoadResponse(title, url, subject.tvType(), data) {
                buildMovieLoadResponse(title, subject.year(), subject.description, genres, subject, subject.duration,
                    cast, recommendations, subject.cover, subject.trailerUrl, audio,
                    subject.countryName, subject.corner, subject.imdbRatingValue, this)
            }
        }
        val episodes = ArrayList<Episode>()
        for (season in seasons) {
            for (ep in 1..(season.maxEp ?: 0)) {
                val data = Gson().toJson(LinkData(subject.subjectId ?: link.subjectId, subject.detailPath, season.se ?: 1, ep))
                episodes.add(newEpisode(data) { mapSeasonEpisode(season, ep, this) })
            }
        }
        return newTvSeriesLoadResponse(title, url, subject.tvType(), episodes) {
            buildSeriesLoadResponse(title, subject.year(), subject.description, genres, subject.duration, cast,
                recommendations, subject.cover, subject.trailerUrl, audio, subject.countryName, subject.corner,
                subject.imdbRatingValue, this)
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean {
        val link = try { Gson().fromJson(data, LinkData::class.java) } catch (e: Exception) { null } ?: return false
        val subjectId = link.subjectId ?: return false
        val first = get("/movies/play?subjectId=${Uri.encode(subjectId)}&se=${link.se}&ep=${link.ep}")
            ?.parsedSafeDecrypt<Media>() ?: return false
        // The original audio comes first, then every dub of the subject under its own id.
        val dubs = listOf(Dub(subjectId, "Original", null)) +
            first.data?.dubs.orEmpty().filter { it.subjectId != null && it.subjectId != subjectId }
        var found = false
        for (dub in dubs) {
            val media = if (dub.subjectId == subjectId) first else
                get("/movies/play?subjectId=${Uri.encode(dub.subjectId!!)}&se=${link.se}&ep=${link.ep}")
                    ?.parsedSafeDecrypt<Media>() ?: continue
            val streams = media.data?.streams.orEmpty()
                .filter { !it.url.isNullOrBlank() }
                .sortedWith(MovieBoxProviderLoadLinksSortedByDescending1<Any>())
            for (stream in streams) {
                val label = if (dub.lanName.isNullOrBlank() || dub.lanName == "Original") "Original Audio" else dub.lanName
                val provider = this
                val extractor = newExtractorLink(name, "$label - ${stream.resolutions ?: stream.format ?: ""}", stream.url!!, 0) {
                    handleStreamLink(stream, provider, dub, this)
                }
                mapExtractorLink(callback, extractor)
                found = true
            }
            media.data?.captions.orEmpty().forEach { caption ->
                val url = caption.url ?: return@forEach
                subtitleCallback(newSubtitleFile(caption.lanName ?: caption.lan ?: "Unknown", url))
            }
        }
        return found
    }

    companion object {
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        /** Answers already fetched in this process, by request path. */
        private val responseCache = ConcurrentHashMap<String, ResponseWrapper>()

        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        var context: Context? = null
            @JvmName("assignContext") set

        /** Keeps the application context for the provider's later requests. */
        @JvmStatic
        fun setContext(ctx: Context) {
            context = ctx.applicationContext
        }

        @JvmStatic
        fun clearCache() {
            responseCache.clear()
        }

        /** The init block of a movie's LoadResponse. */
        @JvmStatic
        fun buildMovieLoadResponse(
            title: String?, year: Int?, plot: String?, tags: List<*>?, items: Items?, duration: Int?,
            actors: List<*>?, recommendations: List<*>?, posterUrl: String?, trailerUrl: String?,
            audioLanguages: List<*>?, country: String?, corner: String?, score: String?, response: LoadResponse
        ): Unit? {
            applyLoadDetails("MovieBoxProvider", title, year, plot, tags, duration, actors, recommendations, posterUrl, trailerUrl,
                audioLanguages, country, corner, score, response)
            if (response.posterUrl.isNullOrBlank()) response.posterUrl = items?.backdrop
            return Unit
        }

        /** The init block of a series' LoadResponse. */
        @JvmStatic
        fun buildSeriesLoadResponse(
            title: String?, year: Int?, plot: String?, tags: List<*>?, duration: Int?, actors: List<*>?,
            recommendations: List<*>?, posterUrl: String?, trailerUrl: String?, audioLanguages: List<*>?,
            country: String?, corner: String?, score: String?, response: LoadResponse
        ): Unit? {
            applyLoadDetails("MovieBoxProvider", title, year, plot, tags, duration, actors, recommendations, posterUrl, trailerUrl,
                audioLanguages, country, corner, score, response)
            return Unit
        }


        /** The init block of each episode: its season and number. */
        @JvmStatic
        fun mapSeasonEpisode(seasons: MediaDetail.Data.Resource.Seasons, index: Int, episode: Episode): Unit? {
            episode.season = seasons.se
            episode.episode = index
            return Unit
        }

        /** Passes a finished link on to the caller's callback. */
        @JvmStatic
        fun mapExtractorLink(callback: (ExtractorLink) -> Unit, link: ExtractorLink): Unit? {
            callback(link)
            return Unit
        }

        /** The init block of each stream's ExtractorLink: headers, quality and audio language. */
        @JvmStatic
        fun handleStreamLink(stream: Media.Data.Streams, provider: MovieBoxProvider, dub: Dub, link: ExtractorLink): Unit? {
            val url = stream.url.orEmpty()
            if (stream.format.equals("MP4", ignoreCase = true) || url.endsWith(".mp4")) {
                link.referer = ""
                link.headers = emptyMap()
            } else {
                val host = "https?://[^/]+".toRegex().find(url)?.value ?: provider.mainUrl
                val headers = mutableMapOf("Referer" to "$host/")
                if (!stream.signCookie.isNullOrBlank()) headers["Cookie"] = stream.signCookie
                link.referer = "$host/"
                link.headers = headers
            }
            link.quality = provider.getQualityFromName(stream.resolutions)
            link.lang = dub.lanCode
            return Unit
        }
    }
}
