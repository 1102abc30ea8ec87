/*
 * Builds a TMDB discover query from a category id and the filter choices, fetches it with doGet,
 * and returns the parsed results after applyParentalControl. Ids that start with "/" are
 * ready-made paths and get only a page parameter. Other ids choose tv or movie, then append sort,
 * date, genre, country, year, language, network, adult and vote-count parameters in that order.
 * Null, blank or "all" filters add nothing, and a failed fetch throws ErrorLoadingException.
 */
package com.telsara.app.providers

import com.telsara.app.MyApplication

suspend fun TmdbProvider.filterContentBody(data: String, page: Int, sortBy: String?, genre: String?, country: String?, year: String?, classify: String?): List<SearchResponse> {
    val id = data.substringBefore(";")
    
    // Path ids ignore every filter argument; "&" is used when the path already has a query, so
    // "/tv/top_rated" on page 2 becomes "/tv/top_rated?page=2".
    if (id.startsWith("/")) {
        val url = if (id.contains("?")) "$id&page=$page" else "$id?page=$page"
        val resJson = doGet(url) ?: throw ErrorLoadingException("Could not load the list")
        val parsed = parseTmdbResults(resJson)
        return applyParentalControl(parsed)
    }

    val isAsian = id == "1006" || id == "1|1006" || id == "1|8434602210994128512"
    val isTv = id == "2" || id == "1|2" || isAsian
    val mediaType = if (isTv) "tv" else "movie"
    
    val queryParams = StringBuilder()
    
    val sortVal = when(sortBy?.lowercase()) {
        "latest" -> if (isTv) "first_air_date.desc" else "primary_release_date.desc"
        "rating" -> "vote_average.desc"
        else -> "popularity.desc"
    }
    queryParams.append("sort_by=$sortVal")
    
    // For "latest", an upper bound of today's date keeps unreleased titles out of the
    // date-descending sort.
    if (sortBy?.lowercase() == "latest") {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val today = sdf.format(java.util.Date())
        if (isTv) {
            queryParams.append("&first_air_date.lte=$today")
        } else {
            queryParams.append("&primary_release_date.lte=$today")
        }
    }

    val genreIds = mutableListOf<String>()
    if (isAsian) {
        genreIds.add("16")
        queryParams.append("&with_original_language=ja")
    }
    
    // A genre= segment in data overrides the genre argument, so "1;genre=28;x" gives "28". Names
    // that aren't numbers go through tmdbGenreId, and an unknown name adds nothing.
    val effectiveGenre = if (data.contains("genre=")) data.substringAfter("genre=", data).substringBefore(";") else genre

    if (!effectiveGenre.isNullOrBlank() && effectiveGenre.lowercase() != "all") {
        val gid = effectiveGenre.toIntOrNull() ?: tmdbGenreId(effectiveGenre, isTv)
        if (gid != null) genreIds.add(gid.toString())
    }
    if (genreIds.isNotEmpty()) {
        queryParams.append("&with_genres=${genreIds.joinToString(",")}")
    }

    if (!country.isNullOrBlank() && country.lowercase() != "all") {
        val isoCode = countryToIso(country)
        if (isoCode != null) {
            queryParams.append("&with_origin_country=$isoCode")
        }
    }
    // A year that doesn't parse as an integer is dropped; TV filters on a full-year first_air_date
    // range instead.
    if (!year.isNullOrBlank() && year.lowercase() != "all") {
        val yInt = year.toIntOrNull()
        if (yInt != null) {
            if (isTv) {
                queryParams.append("&first_air_date.gte=$yInt-01-01&first_air_date.lte=$yInt-12-31")
            } else {
                queryParams.append("&primary_release_year=$yInt")
            }
        }
    }
    if (!classify.isNullOrBlank() && classify.lowercase() != "all") {
        val originalLang = classifyToOriginalLang(classify)
        if (originalLang != null) {
            queryParams.append("&with_original_language=$originalLang")
        }
    }
    if (data.contains("network=")) {
        val neteId = data.substringAfter("network=", data).substringBefore(";")
        if (!neteId.isNullOrBlank()) queryParams.append("&with_networks=$neteId")
    }

    // include_adult is true only while the parental control flag is off.
    val isAllowed = !MyApplication.instance.getSharedPreferences("parental_control_prefs", android.content.Context.MODE_PRIVATE)
        .getBoolean("is_enabled", false)
    queryParams.append("&include_adult=${isAllowed}")

    queryParams.append("&page=$page&vote_count.gte=10")

    val url = "/discover/$mediaType?$queryParams"
    val resJson = doGet(url) ?: throw ErrorLoadingException("Could not load the list")
    
    val parsed = parseTmdbResults(resJson)
    return applyParentalControl(parsed)
}
