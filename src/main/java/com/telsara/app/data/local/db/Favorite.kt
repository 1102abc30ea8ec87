/*
 * Defines the Room row for one favorited title in the favorites table, keyed by contentId so each
 * id is stored once.
 */
package com.telsara.app.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telsara.app.providers.TvType

/**
 * addedTimestamp defaults to wall-clock milliseconds when the object is constructed, not when the
 * row is inserted.
 */
@Entity(tableName = "favorites")
data class Favorite(
    @PrimaryKey val contentId: String, // Unique ID of the movie/series
    val title: String,
    val posterUrl: String?,
    val type: TvType,
    val addedTimestamp: Long = System.currentTimeMillis()
)
