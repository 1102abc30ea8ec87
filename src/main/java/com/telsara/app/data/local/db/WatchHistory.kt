package com.telsara.app.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telsara.app.providers.TvType

/**
 * The primary key is title, so only one row per title can exist, whatever its contentId, season or
 * episode.
 */
@Entity(tableName = "watch_history")
data class WatchHistory(
    val contentId: String,
    val season: Int = 0,
    val episode: Int = 0,
    @PrimaryKey val title: String,
    val posterUrl: String?,
    val type: TvType,
    val lastWatchedPosition: Long,
    val duration: Long,
    val lastWatchedTimestamp: Long = System.currentTimeMillis(),
    val sourceIndex: Int = 0, // Remember which source/link was used
    val subtitleTrackIndex: Int = -1, // Remember subtitle track selection (-1 is none)
    val audioTrackIndex: Int = -1, // Remember audio track selection
    val qualityTrackIndex: Int = -1 // Remember quality track selection
)
