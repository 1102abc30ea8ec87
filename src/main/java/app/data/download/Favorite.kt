package app.data.download

import com.telsara.app.providers.TvType

/**
 * A row of the `favorites` table.
 */
data class Favorite(
    val contentId: String,
    val title: String,
    val posterUrl: String?,
    val type: TvType,
    val addedTimestamp: Long,
    val providerName: String
)
