package com.telsara.app.data.local.db

import androidx.room.TypeConverter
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
}
