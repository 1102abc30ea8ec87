package com.telsara.app.ui

import com.telsara.app.providers.TvType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.db.tasks.CacheRangeTask
import app.db.tasks.CacheStringTask
import app.db.tasks.MovieInsertTask

internal class VodProgressSaveCoroutine(
    private val isSeries: Boolean,
    private val activity: VodPlayerActivity,
    private val seasonIndex: Int,
    private val episodeIndex: Int,
    private val durationMs: Long,
    private val positionMs: Long,
    private val movieUrl: String,
    private val title: String,
    private val posterUrl: String,
    private val sourceIndex: Int,
    private val subtitleIndex: Int,
    private val audioIndex: Int,
    private val videoIndex: Int
) {
    /**
     * Derived season and episode numbers stay 0 for movies and for series whose indices are out of
     * range. A zero or negative duration never clears progress, so it is saved once the position
     * passes 10 s.
     */
    suspend fun run() {
        val type = if (isSeries) TvType.TvSeries else TvType.Movie
        var seasonVal = 0
        var episodeVal = 0
        
        if (isSeries) {
            // The numbers stored are the ones held by the season and episode data, not the indices.
            val seasonData = activity.seasons.getOrNull(seasonIndex)
            if (seasonData != null) {
                seasonVal = seasonData.seasonNumber
                val episodeData = seasonData.episodes.getOrNull(episodeIndex)
                episodeVal = episodeData?.episodeNumber ?: 0
            }
        }

        when {
            // Within the last 30 seconds → delete progress entry
            durationMs > 0 && positionMs >= durationMs - 30000 -> {
                if (isSeries) {
                    // For a series, progress is cleared per movieUrl, season and episode. A movie
                    // is cleared by movieUrl alone.
                    withContext(Dispatchers.IO, CacheRangeTask(activity.repository, movieUrl, seasonVal, episodeVal, null, 1))
                } else {
                    withContext(Dispatchers.IO, CacheStringTask(activity.repository, movieUrl, null, 4))
                }
            }
            // Past 10s → save progress
            positionMs > 10000 -> {
                val repo = activity.repository
                // A trailing " - S1 E2" is cut, so "Show - S1 E2" is stored as "Show".
                withContext(Dispatchers.IO, MovieInsertTask(movieUrl, seasonVal, episodeVal, title.replace(Regex(" - S\\S* E\\S*$"), ""), posterUrl, type, positionMs, durationMs, sourceIndex, subtitleIndex, audioIndex, videoIndex, repo, null))
            }
            // Up to 10s → don't save
        }
    }
}
