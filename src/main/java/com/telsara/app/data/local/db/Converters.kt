package com.telsara.app.data.local.db

import androidx.room.TypeConverter
import app.data.download.DownloadStatus
import com.telsara.app.providers.TvType

class Converters {
    @TypeConverter
    fun fromTvType(value: TvType): String {
        return value.name
    }

    @TypeConverter
    fun toTvType(value: String): TvType {
        // Stored names matching no constant, such as after a rename, read back as Movie.
        return try {
            TvType.valueOf(value)
        } catch (e: Exception) {
            TvType.Movie // Fallback
        }
    }

    /**
     * The DAO read functions call these on the class: the column text, null included, comes
     * straight from the statement, and a NULL or unknown name reads back as the column's default.
     */
    companion object {
        fun toTvType(value: String?): TvType {
            if (value == null) return TvType.Movie
            return Converters().toTvType(value)
        }

        fun toDownloadStatus(value: String?): DownloadStatus {
            // 'QUEUED' is the downloadState column default (DownloadMigration step 0).
            if (value == null) return DownloadStatus.QUEUED
            return try {
                DownloadStatus.valueOf(value)
            } catch (e: IllegalArgumentException) {
                DownloadStatus.QUEUED
            }
        }
    }
}
