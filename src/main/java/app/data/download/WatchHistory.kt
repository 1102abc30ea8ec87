/*
 * Holds one record of watch progress for a content item and episode, along with the chosen source
 * and track indices.
 */
package app.data.download

import com.telsara.app.providers.TvType

data class WatchHistory(
    val contentId: String,
    val season: Int,
    val episode: Int,
    val title: String,
    val posterUrl: String?,
    val type: TvType,
    val lastWatchedPosition: Long,
    val duration: Long,
    val lastWatchedTimestamp: Long,
    val sourceIndex: Int,
    val subtitleTrackIndex: Int,
    val audioTrackIndex: Int,
    val qualityTrackIndex: Int,
    val providerName: String,
)
