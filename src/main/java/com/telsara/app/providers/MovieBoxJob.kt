/*
 * Finds the MovieBox subject that best matches a requested movie or episode and passes its
 * playback links and subtitles to the given callbacks. execute searches with up to three title
 * variants and narrows the results by media kind. It then picks a match through tiered title and
 * year rules, loads that subject, and for series chooses one episode before requesting links.
 * Subtitles pass through a helper that labels their language, and any exception is logged and
 * swallowed, so a failed lookup simply yields no links.
 */
package com.telsara.app.providers

import android.util.Log
import kotlin.math.abs

/**
 * Holds one lookup request; season and episode values of zero or less are later treated as 1.
 */
internal class MovieBoxJob(
    private val subjectType: Int,
    private val mediaType: String,
    private val searchTitle: String,
    private val title: String,
    private val year: Int?,
    private val loadData: TmdbProvider.TmdbLoadData,
    private val season: Int,
    private val episode: Int,
    private val isCasting: Boolean,
    private val callback: (ExtractorLink) -> Unit,
    private val subtitleCallback: (SubtitleFile) -> Unit
) {

    suspend fun execute() {
        try {
            val mb = DirectMovieBoxProvider()
            val type = if (subjectType == 4) 2 else subjectType
            val wantMovie = mediaType == "movie"

            // Search by primary title; retry with a light-cleaned title, then with
            // the original (un-cleaned) title.
            var results = mb.searchMovies(searchTitle, 1, 20, type)
            // The cleaned title is tried only when title differs from searchTitle; the raw title
            // follows if that search also returns nothing.
            if (results.isEmpty() && !title.isNullOrBlank() && title != searchTitle) {
                results = mb.searchMovies(TmdbProvider.cleanTitle(title), 1, 20, type)
            }
            if (results.isEmpty() && !title.isNullOrBlank()) {
                results = mb.searchMovies(title, 1, 20, type)
            }

            // Prefer the requested media kind, but fall back to everything if
            // nothing of that kind matched at all.
            val filtered = results.filter {
                if (wantMovie) it.type == TvType.Movie
                else it.type == TvType.TvSeries || it.type == TvType.Anime || it.type == TvType.AsianDrama
            }
            // If no result has the wanted kind, every result stays a candidate rather than giving
            // up.
            val candidates = filtered.ifEmpty { results }
            // Normalizing makes punctuation and case irrelevant, e.g. "Spider-Man: No Way Home"
            // and "spider man no way home" both become "spidermannowayhome".
            val targetNorm = normAlpha(searchTitle)
            val primaryNorm = normAlpha(title)

            // Candidates whose normalized title equals either normalized query title.
            val exactTitle = candidates.filter { item ->
                val key = normAlpha(item.title)
                key.isNotEmpty() && (key == targetNorm || key == primaryNorm)
            }

            // Find the best match via tiered fallback:
            //   1) exact normalized title + exact year
            //   2) exact normalized title + closest year within 3
            //   3) shared 15-character title prefix + year within 3
            //   4) first exact normalized title, year ignored
            var tier = 0
            // A missing year on either side counts as distance 0, so such items pass every year
            // test. Example: wanting 2019 with exact-title hits from 2021 and 2018, tier 1 fails
            // and tier 2 picks 2018 at distance 1.
            val match = exactTitle.firstOrNull { yearDistance(year, it.year) == 0 }?.also { tier = 1 }
                ?: exactTitle.filter { yearDistance(year, it.year) <= 3 }
                    .minByOrNull { yearDistance(year, it.year) }?.also { tier = 2 }
                ?: candidates.firstOrNull { item ->
                    val key = normAlpha(item.title)
                    // Only the first 15 normalized characters are compared, in both directions, so
                    // a long subtitle or suffix on either side still matches.
                    val titleMatch = targetNorm.isNotEmpty() && key.isNotEmpty() &&
                        (key.startsWith(targetNorm.take(15)) ||
                            targetNorm.startsWith(key.take(15)))
                    titleMatch && yearDistance(year, item.year) <= 3
                }?.also { tier = 3 }
                ?: exactTitle.firstOrNull()?.also { tier = 4 }

            if (match == null) {
                Log.w("TmdbProvider", "DMB: no match found for '$searchTitle' ($year)")
                return
            }
            Log.d(
                "TmdbProvider",
                "DMB match tier $tier: '${match.title}' (${match.year}) for '$searchTitle' ($year)"
            )

            // Resolve the matched subject to a playback data URL — a direct link
            // if the subject is itself a movie, otherwise the right episode of a
            // series, matched by season+episode number or absolute number.
            val detail = mb.load(match.url)
            // Discard a cross-type result (movie vs. series) unless it has episodes.
            if ((detail.type == TvType.Movie) != wantMovie && detail.episodes.isEmpty()) {
                Log.w("TmdbProvider", "DMB: discarding cross-type subject '${match.title}' (resolved=${detail.type}, wantsMovie=$wantMovie)")
                return
            }
            val dataUrl = if (detail.type == TvType.Movie) {
                detail.data
            } else if (detail.episodes.isNotEmpty()) {
                val absoluteNumber = loadData.absoluteNumber
                val inferredSeason = season.takeIf { it > 0 } ?: 1
                val inferredEpisode = episode.takeIf { it > 0 } ?: 1
                // Seasons that are null are ignored, so a list with no season numbers counts as
                // zero seasons.
                val distinctSeasons = detail.episodes.mapNotNull { it.season }.toSet().size
                // Precedence:
                //   1. Multi-season shows only: season + episode number.
                //   2. Episode number equal to the absolute number, if positive.
                //   3. Season 1 requested: any episode with the requested number.
                //   4. Last resort: the first episode.
                val matchedEpisode: Episode? = (
                    detail.episodes.firstOrNull {
                        // The season-plus-episode test applies only when episodes span more than
                        // one season. Example: S2E3 on a two-season list takes the episode marked
                        // season 2, episode 3.
                        distinctSeasons > 1 &&
                            it.season == inferredSeason && it.episode == inferredEpisode
                    } ?: (absoluteNumber?.takeIf { it > 0 }?.let { abs ->
                        detail.episodes.firstOrNull { it.episode == abs }
                    })
                ) ?: (if (inferredSeason == 1) {
                    // In a single-season or unnumbered list, the requested episode number alone
                    // identifies the episode, but only when season 1 was asked for.
                    detail.episodes.firstOrNull { it.episode == inferredEpisode }
                } else null) ?: detail.episodes.firstOrNull()
                if (matchedEpisode == null) {
                    Log.w("TmdbProvider", "DMB: no episode match for S${season}E$episode or absolute E$absoluteNumber")
                }
                matchedEpisode?.data
            } else null

            // A null URL (neither a movie nor any episodes) ends the job without calling
            // loadLinks.
            dataUrl?.let { data ->
                mb.loadLinks(
                    data = data,
                    isCasting = isCasting,
                    subtitleCallback = { file ->
                        invokeSubtitleCallback(subtitleCallback, file)
                    },
                    callback = callback
                )
            }
        } catch (error: Exception) {
            // Any failure in searching, loading or linking stops this job, and the error is only
            // logged.
            Log.w("TmdbProvider", "DirectMovieBox match failed: ${error.message}")
        }
    }

    private companion object {
        /**
         * Everything outside a-z and 0-9 is dropped after lowercasing, including spaces and
         * accented letters.
         */
        fun normAlpha(value: String): String =
            value.lowercase().replace(Regex("[^a-z0-9]"), "").trim()

        /**
         * Returns 0 when either year is unknown, so year checks never reject such items.
         */
        fun yearDistance(requested: Int?, resultYear: Int?): Int =
            if (requested == null || resultYear == null) 0 else abs(resultYear - requested)

        /**
         * Labels subtitles as coming from MovieBox unless the language already says so.
         */
        fun invokeSubtitleCallback(callback: (SubtitleFile) -> Unit, raw: SubtitleFile) {
            // Example: a language of "English" is passed on as "English (MovieBox)", while
            // "English (MovieBox)" passes unchanged.
            callback(
                if (!raw.lang.contains("MovieBox", ignoreCase = true)) {
                    raw.copy(lang = "${raw.lang} (MovieBox)")
                } else {
                    raw
                }
            )
        }
    }
}
