/*
 * Builds the detail response for one title. It first turns url back into its load data and fetches
 * the details object with credits, videos, recommendations and external ids appended. It then maps
 * the fields onto a movie or series response through the provider's builders. If the fetch returns
 * null, it returns a bare response that has only the stored title. Series turn each numbered
 * season into episodes, each carrying a copy of the load data with season, episode, running number
 * and external ids, encoded by Gson().toJson. Movies encode one such copy as their data.
 */
package com.telsara.app.providers

import com.google.gson.Gson
import org.json.JSONObject

class TmdbProviderLoadCoroutine(private val url: String, private val provider: TmdbProvider) {

    suspend fun invokeSuspend(): LoadResponse {
        // The load data comes back from url through Gson().fromJson, and url itself is still
        // used as the response URL.
        val loadData = Gson().fromJson(url, TmdbProvider.TmdbLoadData::class.java)
        val isMovie = loadData.mediaType == "movie"
        val endpoint = (if (isMovie) "/movie/" else "/tv/") + loadData.tmdbId
        
        val rootJson = provider.doGet(endpoint, "append_to_response=credits,videos,recommendations,external_ids")

        if (rootJson == null) {
            if (isMovie) {
                // Without JSON, the movie response uses url itself as its data, and the series
                // gets an empty episode list.
                return provider.newMovieLoadResponse(loadData.title, url, TvType.Movie, url)
            }
            return provider.newTvSeriesLoadResponse(loadData.title, url, TvType.TvSeries, emptyList())
        }

        var json = JSONObject(rootJson)
        var isAnime = false
        if (!isMovie) {
            // Anime detection here applies only to series, and movies get their own genre and
            // country check near the end.
            isAnime = provider.isAnimeJson(json)
        }
        // Anime series are fetched again with English metadata
        if (isAnime) {
            val animeJson = provider.doGet(endpoint, "append_to_response=credits,videos,recommendations,external_ids&language=en-US")
            // If the second request returns null, the first response is kept, so a failed refetch
            // still yields a full response.
            if (animeJson != null) {
                json = JSONObject(animeJson)
            }
        }
        // Movies carry "title" and series carry "name". When title is empty, name is used.
        val title = if (json.optString("title").isEmpty()) json.optString("name") else json.optString("title")
        val posterPath = json.optString("poster_path").takeIf { it.isNotEmpty() }
        val posterUrl = posterPath?.let { "https://image.tmdb.org/t/p/w500" + it }
        val plot = json.optString("overview", "")
        val date = json.optString("release_date").takeIf { it.isNotEmpty() } ?: json.optString("first_air_date")
        // The year is the text before the first dash, so "2019-05-01" gives 2019, and an empty or
        // malformed date gives null.
        val year = date.substringBefore("-").toIntOrNull()
        val runtimeInt = json.optInt("runtime", 0).takeIf { it > 0 }
        // Movies use runtime, and series fall back to the first episode_run_time entry. Zero or
        // missing values give null, so [45] gives "45 min" and [] gives null.
        val runtimeStr = runtimeInt?.let { "$it min" } ?: json.optJSONArray("episode_run_time")?.optInt(0, 0)?.takeIf { it > 0 }?.let { "$it min" }
        val voteAverage = json.optDouble("vote_average", Double.NaN)
        // The average keeps its fraction, to one decimal as the search results show it, so 7.8
        // stays 7.8.
        val score = (if (voteAverage.isNaN()) null else String.format(java.util.Locale.US, "%.1f", voteAverage))
        val genresArr = json.optJSONArray("genres")
        val tags = mutableListOf<String>()
        if (genresArr != null) {
            for (i in 0 until genresArr.length()) {
                tags.add(genresArr.getJSONObject(i).optString("name"))
            }
        }

        val countriesArr = json.optJSONArray("production_countries")
        val country = if (countriesArr != null && countriesArr.length() > 0) {
            countriesArr.getJSONObject(0).optString("name")
        } else null

        val creditsObj = json.optJSONObject("credits")
        val castArray = creditsObj?.optJSONArray("cast")
        val actors = mutableListOf<ActorData>()
        if (castArray != null) {
            // Only the first 20 cast entries are read, and blank names are skipped, so fewer than
            // 20 actors can result.
            val castCount = Math.min(castArray.length(), 20)
            for (i in 0 until castCount) {
                val actorObj = castArray.getJSONObject(i)
                val name = actorObj.optString("name")
                val role = actorObj.optString("character").takeIf { it.isNotEmpty() }
                val profilePath = actorObj.optString("profile_path").takeIf { it.isNotEmpty() }
                val image = profilePath?.let { "https://image.tmdb.org/t/p/w185" + it }
                if (!name.isBlank()) {
                    actors.add(ActorData(Actor(name, image), role))
                }
            }
        }

        val videosObj = json.optJSONObject("videos")
        val videosArray = videosObj?.optJSONArray("results")
        var trailerUrl: String? = null
        if (videosArray != null) {
            for (i in 0 until videosArray.length()) {
                val videoObj = videosArray.getJSONObject(i)
                // The first YouTube entry of type Trailer wins, and the loop stops there.
                if (videoObj.optString("site") == "YouTube" && videoObj.optString("type") == "Trailer") {
                    trailerUrl = "https://www.youtube.com/watch?v=" + videoObj.optString("key")
                    break
                }
            }
        }

        val recommendationsObj = json.optJSONObject("recommendations")
        val recommendationsArray = recommendationsObj?.optJSONArray("results")
        val recommendations = if (recommendationsArray != null) {
            // The array is wrapped in a results object, so parseTmdbResults receives the same
            // shape as a list response.
            val resultsJson = JSONObject().put("results", recommendationsArray).toString()
            provider.parseTmdbResults(resultsJson)
        } else null
        
        val externalIdsObj = json.optJSONObject("external_ids")
        // Blank ids become null, so episodes and movies carry either a real id or none.
        val imdbId = externalIdsObj?.optString("imdb_id")?.takeIf { !it.isBlank() }
        val tvdbId = externalIdsObj?.optString("tvdb_id")?.takeIf { !it.isBlank() }

        val episodes = mutableListOf<Episode>()
        var tvType = if (isMovie) TvType.Movie else TvType.TvSeries
        
        if (!isMovie) {
            if (isAnime) tvType = TvType.Anime
            val seasonsArray = json.optJSONArray("seasons")
            if (seasonsArray != null) {
                val seasonsList = mutableListOf<JSONObject>()
                for (i in 0 until seasonsArray.length()) {
                    seasonsList.add(seasonsArray.getJSONObject(i))
                }
                
                // Sorting by season_number lets the running count follow season order whatever
                // order the array came in.
                if (seasonsList.size > 1) {
                    seasonsList.sortBy { it.optInt("season_number", 0) }
                }
                
                // Running count over all seasons, used as the episode number for anime
                var totalEpisodes = 0
                for (sObj in seasonsList) {
                    val sNum = sObj.optInt("season_number", 0)
                    // Season 0 adds no episodes and does not advance the running count.
                    if (sNum == 0) continue
                    val epCount = sObj.optInt("episode_count", 0)
                    
                    for (i in 1..epCount) {
                        // With seasons of 12 and 13 episodes, season 2 episode 1 gets
                        // absoluteNumber 13. Its shown episode is 13 for anime and 1 otherwise,
                        // while the encoded data always keeps i.
                        totalEpisodes++
                        val epNum = if (isAnime) totalEpisodes else i
                        val epLoadData = loadData.copy(
                            season = sNum,
                            episode = i,
                            absoluteNumber = totalEpisodes,
                            imdbId = imdbId,
                            tvdbId = tvdbId,
                            isAnime = isAnime
                        )
                        episodes.add(provider.newEpisode(Gson().toJson(epLoadData)) {
                            season = sNum
                            episode = epNum
                        })
                    }
                }
            }
        }

        if (isMovie) {
            // A movie counts as anime when a genre contains "animation" in any case and the first
            // production country is "Japan", or when that country equals "JP".
            var movieIsAnime = tags.any { it.contains("animation", true) } && country == "Japan"
            if (country == "JP") movieIsAnime = true
            val movieLoadData = loadData.copy(imdbId = imdbId, tvdbId = tvdbId, isAnime = movieIsAnime)
            return provider.newMovieLoadResponse(title, url, TvType.Movie, Gson().toJson(movieLoadData)) {
                this.posterUrl = posterUrl
                this.year = year
                this.plot = plot
                this.tags = tags
                this.score = score
                this.actors = actors
                this.recommendations = recommendations
                this.duration = runtimeStr
                this.country = country
                this.addTrailer(trailerUrl, true)
            }
        } else {
            // tvType is Anime for series detected as anime and TvSeries otherwise, and each
            // episode list is in season order.
            return provider.newTvSeriesLoadResponse(title, url, tvType, episodes) {
                this.posterUrl = posterUrl
                this.year = year
                this.plot = plot
                this.tags = tags
                this.score = score
                this.actors = actors
                this.recommendations = recommendations
                this.duration = runtimeStr
                this.country = country
                this.addTrailer(trailerUrl, true)
            }
        }
    }

}
