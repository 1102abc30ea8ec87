/*
 * Runs one load step for VodPlayerActivity, chosen by variant, inside the activity's scope so its
 * fields and methods are used directly. Variants 0 and 1 return what CacheRangeTask yields on the
 * IO dispatcher for the current season and episode. Variant 2 reruns itself as variant 1 to get a
 * WatchHistory, restores position and track choices from it, then prepares and starts the player.
 * Variant 3 loads the url through its provider and hands grouped seasons or a stream url to the
 * activity on the main thread. Any other variant returns the repository's watch history for the
 * url.
 */
package com.telsara.app.ui

import android.util.Log
import android.widget.Toast
import app.db.tasks.CacheRangeTask
import app.db.tasks.getWatchHistory
import com.telsara.app.providers.ProviderFactory
import com.telsara.app.providers.TvType
import app.data.download.WatchHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VodPlayerLoadTask(val activity: VodPlayerActivity, val url: String, val variant: Int) {
    suspend fun run(): Any? {
        when (variant) {
            0, 1 -> {
                return activity.run {
                    // Both stay 0 for movies, for an empty season list, or when currentSeasonIndex or
                    // currentItemIndex is out of range.
                    var sNum = 0
        var epNum = 0
        if (isSeries && seasons.isNotEmpty()) {
            sNum = seasons.getOrNull(currentSeasonIndex)?.seasonNumber ?: 0
            epNum = seasons.getOrNull(currentSeasonIndex)?.episodes?.getOrNull(currentItemIndex)?.episodeNumber ?: 0
        }
        // CacheRangeTask, built from repository, url and the two numbers, is the block withContext
        // runs; its result is returned as is, and variant 2 casts it to WatchHistory?.
        withContext(Dispatchers.IO, CacheRangeTask(repository, url, sNum, epNum, null, 0))
                }
            }
            2 -> {
                val history = activity.run {
                    withContext(Dispatchers.IO) {
                VodPlayerLoadTask(activity, url, 1).run() as WatchHistory?
                    }
                }
                activity.apply {
                    if (history != null) {
            val pos = history.lastWatchedPosition
            // Resumes only if the saved position is above zero and more than 30000 ms before the
            // end; with duration 600000, position 580000 fails 580000 < 570000 so no seek is made,
            // while 300000 seeks there.
            if (pos > 0 && pos < (history.duration - 30000)) {
                exoPlayer?.seekTo(pos)
                Toast.makeText(this, "Resuming playback...", Toast.LENGTH_SHORT).show()
            }
        }

        // Saved track indexes are copied only when all three are still -1, so a track chosen
        // earlier in this session is not overwritten.
        if (selectedVideoTrack == -1 && selectedAudioTrack == -1 && selectedTextTrack == -1 && history != null) {
            selectedVideoTrack = history.qualityTrackIndex
            selectedAudioTrack = history.audioTrackIndex
            selectedTextTrack = history.subtitleTrackIndex
        }

        // prepare comes after the seek and the track fields are set, and playWhenReady starts
        // playback once the player is ready.
        exoPlayer?.apply {
            prepare(); setPlayWhenReady(true)
        }
                }
            }
            3 -> {
                activity.run {
                    try {
                        // The !! turns a null load result into a NullPointerException, which the
                        // catch below reports through showError like any other load failure.
                        val loadRes = ProviderFactory.getProviderByUrl(url).load(url)!!
                        if (loadRes.type == TvType.TvSeries || loadRes.type == TvType.Anime || loadRes.type == TvType.AsianDrama) {
                            var epsList = loadRes.episodes ?: emptyList()

                            if (epsList.isEmpty()) {
                                var errorMessage = "No episodes found."
                                withContext(Dispatchers.Main) {
                                    showError(errorMessage)
                                }
                            } else {
                                // Group episodes by season number (missing season counts as 1)
                                val seasonMap = mutableMapOf<Int, MutableList<com.telsara.app.providers.Episode>>()
                                for (ep in epsList) {
                                    // Episodes without a season go under season 1; seasons 2,
                                    // null, 2 give entry 2 with two episodes and entry 1 with one,
                                    // and sortedBy then orders them season 1, season 2.
                                    val s = ep.season ?: 1
                                    seasonMap.getOrPut(s) { mutableListOf() }.add(ep)
                                }
                                // Episodes keep their provider order within a season; a missing
                                // episode number becomes 0, titled "Episode 0", and missing data
                                // an empty string.
                                val groupedSeasons = seasonMap.map { entry ->
                                    SeasonData(entry.key, entry.value.map { e ->
                                        EpisodeData(e.episode ?: 0, "Episode ${e.episode ?: 0}", e.data ?: "")
                                    })
                                }.sortedBy { it.seasonNumber }

                                withContext(Dispatchers.Main) {
                                    EpisodeLoadCoroutine(activity, groupedSeasons, null, 0).invokeSuspend(Unit)
                                }
                            }
                        } else {
                            // Any other type is played from loadRes.data, and a null data passes
                            // an empty string to loadStream.
                            val extractedStreamUrl = loadRes.data ?: ""
                            withContext(Dispatchers.Main) {
                                // Movies: resolve the stream from the load data
                                loadStream(extractedStreamUrl)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("VodPlayer", "Error loading episodes", e)
                        // showError runs on the main dispatcher, with a fixed message when the
                        // exception has none.
                        withContext(Dispatchers.Main) {
                            showError(e.message ?: "Failed to load episodes")
                        }
                    }
                }
            }
            else -> {
                return activity.run {
                    repository.getWatchHistory(url)
                }
            }
        }
        // Variants 2 and 3 end here and return Unit; only the other branches return a value.
        return Unit
    }
}
