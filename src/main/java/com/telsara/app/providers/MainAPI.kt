/*
 * Base class for content providers: subclasses override the suspend hooks for the home page,
 * search, filtering, detail loading and link extraction. By default each hook returns an empty
 * list, an empty response or false, except load, which throws. searchPaged falls back to search,
 * so a subclass that implements only search still answers paged queries, with the same list for
 * every page. The final helpers build result objects and run an optional init block on each new
 * instance before returning it, so callers can set optional fields in one expression.
 */
package com.telsara.app.providers

abstract class MainAPI {
    open var name: String = ""
    open var mainUrl: String = ""
    open var lang: String = "en"
    open val instantLinkLoading: Boolean = false
    
    open val hasMainPage: Boolean = false
    open val mainPage: List<MainPageData> = emptyList()
    open val homePageList: List<HomePageData> = emptyList()
    
    open val supportedTypes: Set<TvType> = emptySet()
    open val hasQuickSearch: Boolean = false

    open suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        return HomePageResponse(emptyList())
    }

    /**
     * Titles for a browse screen's hero: the first page of the provider's first main-page
     * section, or an empty list for a provider without main-page sections.
     */
    open suspend fun getFeaturedShows(): List<SearchResponse> {
        val first = mainPage.firstOrNull() ?: return emptyList()
        return getMainPage(1, MainPageRequest(first.data, first.name)).items
    }

    open suspend fun search(query: String): List<SearchResponse> {
        return emptyList()
    }

    open suspend fun quickSearch(query: String): List<SearchResponse> {
        return emptyList()
    }

    open suspend fun searchPaged(query: String, page: Int, type: Int = 20, sort: Int = 0): List<SearchResponse> {
        return search(query)
    }

    /**
     * One page of a browse list: channelId is the list (or search) id, sort a label such as
     * "Latest" or "popular", and the other filters are labels too ("All" or null for none).
     */
    open suspend fun filterContent(
        channelId: String,
        page: Int,
        perPage: Int = 28,
        genre: String? = null,
        country: String? = null,
        year: String? = null,
        sort: String? = null,
        classify: String? = null,
        typeId: Int = 0
    ): List<SearchResponse> {
        return emptyList()
    }

    /**
     * Throws rather than returning null, so a provider that is asked to load details must override
     * this.
     */
    open suspend fun load(url: String): LoadResponse? {
        throw NotImplementedError()
    }

    open suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean {
        // Links and subtitles are delivered only through the two callbacks; the default invokes
        // neither and reports false.
        return false
    }

    /**
     * Each pair is read as (name, url), in the same order as HomePageData's constructor.
     */
    fun HomePageOf(vararg items: Pair<String, String>): List<HomePageData> {
        return items.map { (n, u) ->
            HomePageData(n, u)
        }
    }

    /**
     * Returns the largest run of digits in the name that falls in 1..8000. For example, "HD 1080p
     * x264" yields 1080 and 264, so the result is 1080. Null or blank names, names with no such
     * number, and digit runs too long for an Int (toIntOrNull gives null) all contribute nothing,
     * and the result is 0.
     */
    fun getQualityFromName(name: String?): Int {
        if (name.isNullOrBlank()) return 0
        
        val matches = Regex("\\d+").findAll(name)
        return matches.mapNotNull { match ->
            val q = match.value.toIntOrNull()
            if (q != null && q in 1..8000) q else null
        }.maxOrNull() ?: 0
    }

    /**
     * Each pair is read as (data, name), the opposite order to HomePageOf's (name, url).
     */
    fun mainPageOf(vararg items: Pair<String, String>): List<MainPageData> {
        return items.map { (d, n) ->
            MainPageData(d, n)
        }
    }

    fun newEpisode(data: String, init: Episode.() -> Unit = {}): Episode {
        return Episode(data).apply(init)
    }

    fun newExtractorLink(
        source: String,
        name: String,
        url: String,
        referer: String,
        quality: Int = 0,
        isM3u8: Boolean = false,
        init: ExtractorLink.() -> Unit = {}
    ): ExtractorLink {
        return ExtractorLink(source, name, url, referer, quality).apply(init)
    }

    fun newHomePageResponse(name: String, list: List<SearchResponse>): HomePageResponse {
        return HomePageResponse(list, name)
    }

    fun newMovieLoadResponse(title: String, url: String, type: TvType, data: String, init: LoadResponse.() -> Unit = {}): LoadResponse {
        return LoadResponse(title, url, type, emptyList(), data).apply(init)
    }

    fun newMovieSearchResponse(title: String, url: String, type: TvType, isDub: Boolean = false, init: SearchResponse.() -> Unit = {}): SearchResponse {
        return SearchResponse(title, url, type).apply(init)
    }

    fun newSubtitleFile(lang: String, url: String): SubtitleFile {
        return SubtitleFile(lang, url)
    }

    fun newTvSeriesLoadResponse(title: String, url: String, type: TvType, episodes: List<Episode>, init: LoadResponse.() -> Unit = {}): LoadResponse {
        return LoadResponse(title, url, type, episodes).apply(init)
    }

    fun newExtractorLink(
        source: String,
        name: String,
        url: String,
        quality: Int,
        init: ExtractorLink.() -> Unit = {}
    ): ExtractorLink {
        // This overload builds the link with an empty referer.
        return ExtractorLink(source, name, url, "", quality).apply(init)
    }
}
