/*
 * The TMDB provider (config movieProvider "tmdb"): lists, search, filters and details come from the
 * configured TMDB endpoint, and links from the external sources, the MovieBox match and
 * OpenSubtitles (loadLinksJobs). Each item carries a TmdbLoadData as its url/data. The bodies of
 * its hooks stand in their own files: getMainPageBody, searchPaged, filterContentBody,
 * TmdbProviderLoadCoroutine and loadLinksJobs.
 */
package com.telsara.app.providers

import android.util.Log
import app.channels.ConfigManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.telsara.app.providers.searchPaged as searchPagedBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

class TmdbProvider : MainAPI() {
    override var name: String = "TmdbProvider"
    override var mainUrl: String = "https://www.themoviedb.org"
    override val hasMainPage: Boolean = true
    override val supportedTypes: Set<TvType> = setOf(TvType.Movie, TvType.TvSeries, TvType.Anime)
    /** The home rows: TMDB's trending, popular and top-rated lists, by path (getMainPageBody). */
    override val mainPage: List<MainPageData> = mainPageOf("/trending/all/day" to "Trending Now",
        "/movie/popular" to "Popular Movies", "/tv/popular" to "Popular Series", "/movie/top_rated" to "Top Rated")

    /** What a TMDB item carries as its url, and each episode as its data. */
    data class TmdbLoadData(
        @SerializedName("title") val title: String = "",
        @SerializedName("mediaType") val mediaType: String = "movie",
        @SerializedName("tmdbId") val tmdbId: Int = 0,
        @SerializedName("year") val year: Int? = null,
        @SerializedName("season") val season: Int? = null,
        @SerializedName("episode") val episode: Int? = null,
        @SerializedName("absoluteNumber") val absoluteNumber: Int? = null,
        @SerializedName("imdbId") val imdbId: String? = null,
        @SerializedName("tvdbId") val tvdbId: String? = null,
        @SerializedName("isAnime") val isAnime: Boolean? = null
    )

    private fun endpoint(): String =
        ConfigManager.tmdbApiEndpoint.ifBlank { "https://api.themoviedb.org/3" }.removeSuffix("/")

    /** GETs one TMDB path with the key, the language and any extra query; null when it fails. */
    suspend fun doGet(path: String, extraQuery: String? = null): String? = withContext(Dispatchers.IO) {
        val sep = if (path.contains("?")) "&" else "?"
        val query = StringBuilder(endpoint()).append(path).append(sep)
            .append("api_key=").append(ConfigManager.tmdbApiKey)
        if (extraQuery.isNullOrBlank() || !extraQuery.contains("language=")) {
            query.append("&language=").append(Locale.getDefault().toLanguageTag())
        }
        if (!extraQuery.isNullOrBlank()) query.append("&").append(extraQuery)
        try {
            client.newCall(Request.Builder().url(query.toString()).get().build()).execute().use { res ->
                if (res.isSuccessful) res.body?.string() else null
            }
        } catch (e: Exception) {
            Log.w("TmdbProvider", "GET $path failed: ${e.message}")
            null
        }
    }

    /** Turns a TMDB list answer ("results") into search items; people are skipped. */
    fun parseTmdbResults(json: String): List<SearchResponse> {
        val results = try { JSONObject(json).optJSONArray("results") } catch (e: Exception) { null } ?: return emptyList()
        val list = ArrayList<SearchResponse>()
        for (i in 0 until results.length()) {
            val obj = results.optJSONObject(i) ?: continue
            val mediaType = obj.optString("media_type").ifBlank { if (obj.has("first_air_date") || obj.has("name")) "tv" else "movie" }
            if (mediaType != "movie" && mediaType != "tv") continue
            val title = obj.optString("title").ifBlank { obj.optString("name") }
            if (title.isBlank()) continue
            val date = obj.optString("release_date").ifBlank { obj.optString("first_air_date") }
            val year = date.take(4).toIntOrNull()
            val genreIds = obj.optJSONArray("genre_ids")
            val isAnime = mediaType == "tv" && genreIds != null &&
                (0 until genreIds.length()).any { genreIds.optInt(it) == 16 } && obj.optString("original_language") == "ja"
            val type = when {
                mediaType == "movie" -> TvType.Movie
                isAnime -> TvType.Anime
                else -> TvType.TvSeries
            }
            val data = TmdbLoadData(title = title, mediaType = mediaType, tmdbId = obj.optInt("id"), year = year, isAnime = isAnime)
            val vote = obj.optDouble("vote_average", 0.0)
            list.add(newMovieSearchResponse(title, Gson().toJson(data), type) {
                posterUrl = obj.optString("poster_path").ifBlank { null }?.let { "https://image.tmdb.org/t/p/w500$it" }
                backdropUrl = obj.optString("backdrop_path").ifBlank { null }?.let { "https://image.tmdb.org/t/p/w780$it" }
                this.year = year
                rating = if (vote > 0) String.format(Locale.US, "%.1f", vote) else null
                description = obj.optString("overview").ifBlank { null }
                providerName = "TmdbProvider"
            })
        }
        return list
    }

    fun applyParentalControl(list: List<SearchResponse>): List<SearchResponse> = list.applyParentalControl()

    /** A series is anime when it has the Animation genre and comes from Japan. */
    fun isAnimeJson(json: JSONObject): Boolean {
        val genres = json.optJSONArray("genres")
        val animated = genres != null && (0 until genres.length()).any { genres.optJSONObject(it)?.optInt("id") == 16 }
        val countries = json.optJSONArray("origin_country")
        val japanese = json.optString("original_language") == "ja" ||
            (countries != null && (0 until countries.length()).any { countries.optString(it) == "JP" })
        return animated && japanese
    }

    /** The TMDB genre id of a genre name; series use their own ids for a few genres. */
    fun tmdbGenreId(name: String, isTv: Boolean): Int? {
        val key = name.trim().lowercase()
        if (isTv) {
            when (key) {
                "action", "adventure", "action & adventure" -> return 10759
                "sci-fi", "science fiction", "fantasy", "sci-fi & fantasy" -> return 10765
                "war", "politics", "war & politics" -> return 10768
                "kids" -> return 10762
                "reality" -> return 10764
                "talk" -> return 10767
                "soap" -> return 10766
                "news" -> return 10763
            }
        }
        return when (key) {
            "action" -> 28
            "adventure" -> 12
            "animation", "anime" -> 16
            "comedy" -> 35
            "crime" -> 80
            "documentary" -> 99
            "drama" -> 18
            "family" -> 10751
            "fantasy" -> 14
            "history" -> 36
            "horror" -> 27
            "music" -> 10402
            "mystery" -> 9648
            "romance" -> 10749
            "sci-fi", "science fiction" -> 878
            "thriller" -> 53
            "war" -> 10752
            "western" -> 37
            else -> null
        }
    }

    /** The ISO 3166 code of a country name; two-letter input is taken as a code already. */
    fun countryToIso(country: String): String? {
        val c = country.trim()
        if (c.length == 2 && !c.equals("uk", ignoreCase = true)) return c.uppercase()
        return when (c.lowercase()) {
            "united states", "usa", "america" -> "US"
            "united kingdom", "uk" -> "GB"
            "france" -> "FR"
            "germany" -> "DE"
            "spain" -> "ES"
            "italy" -> "IT"
            "japan" -> "JP"
            "korea", "south korea" -> "KR"
            "china" -> "CN"
            "india" -> "IN"
            "turkey" -> "TR"
            "egypt" -> "EG"
            "canada" -> "CA"
            "brazil" -> "BR"
            "mexico" -> "MX"
            "thailand" -> "TH"
            "philippines" -> "PH"
            "nigeria" -> "NG"
            else -> null
        }
    }

    /** The original language that a classify filter (e.g. "Korean") stands for. */
    fun classifyToOriginalLang(classify: String): String? = when (classify.trim().lowercase()) {
        "korean", "k-drama", "kdrama" -> "ko"
        "japanese", "anime" -> "ja"
        "chinese", "c-drama" -> "zh"
        "hindi", "indian", "bollywood" -> "hi"
        "turkish" -> "tr"
        "arabic" -> "ar"
        "spanish" -> "es"
        "french" -> "fr"
        "english", "hollywood" -> "en"
        "thai" -> "th"
        else -> null
    }

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse =
        getMainPageBody(request, page)

    override suspend fun search(query: String): List<SearchResponse> = searchPagedBody(query, 1)

    override suspend fun searchPaged(query: String, page: Int, type: Int, sort: Int): List<SearchResponse> =
        searchPagedBody(query, page)

    /** channelId is the row id; the sort label picks latest, rating or popularity. */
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
        return filterContentBody(channelId, page, sort, genre, country, year, classify)
    }

    override suspend fun load(url: String): LoadResponse = TmdbProviderLoadCoroutine(url, this).invokeSuspend()

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean {
        val loadData = try { Gson().fromJson(data, TmdbLoadData::class.java) } catch (e: Exception) { null } ?: return false
        val isMovie = loadData.mediaType == "movie"
        val imdbId = loadData.imdbId ?: if (loadData.tmdbId > 0) {
            doGet("/${if (isMovie) "movie" else "tv"}/${loadData.tmdbId}/external_ids")
                ?.let { JSONObject(it).optString("imdb_id").ifBlank { null } }
        } else null
        // MovieBox subject types: 1 movie, 2 series, 4 anime (searched as a series).
        val subjectType = when {
            isMovie -> 1
            loadData.isAnime == true -> 4
            else -> 2
        }
        var found = false
        coroutineScope {
            loadLinksJobs(
                loadData.tmdbId, loadData.mediaType, loadData.season ?: 0, loadData.episode ?: 0,
                cleanTitle(loadData.title), loadData.year, loadData, subtitleCallback,
                { link -> found = true; callback(link) }, subjectType, loadData.title, isCasting, imdbId
            )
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

        /** Drops a trailing "(2019)" year and any bracketed tags, for matching on other sites. */
        @JvmStatic
        fun cleanTitle(title: String): String =
            title.replace(Regex("\\s*[\\[(][^\\])]*[\\])]"), "").replace(Regex("\\s+"), " ").trim()
    }
}

/** The direct external-sources job of loadLinksJobs. */
internal suspend fun directJob(
    tmdbId: Int,
    mediaType: String,
    season: Int,
    episode: Int,
    searchTitle: String?,
    year: Int?,
    loadData: TmdbProvider.TmdbLoadData,
    subtitleCallback: (SubtitleFile) -> Unit,
    callback: (ExtractorLink) -> Unit
) {
    TmdbProviderDirectJob(tmdbId, mediaType, season, episode, { searchTitle }, year, loadData, subtitleCallback, callback)
        .invokeSuspend()
}

/** The MovieBox-match job of loadLinksJobs. */
internal suspend fun movieBoxJob(
    subjectType: Int,
    mediaType: String,
    searchTitle: String?,
    title: String,
    year: Int?,
    loadData: TmdbProvider.TmdbLoadData,
    season: Int,
    episode: Int,
    isCasting: Boolean,
    callback: (ExtractorLink) -> Unit,
    subtitleCallback: (SubtitleFile) -> Unit
) {
    MovieBoxJob(subjectType, mediaType, searchTitle ?: title, title, year, loadData, season, episode, isCasting, callback, subtitleCallback)
        .execute()
}
