/*
 * Room entity for one downloaded title or episode, holding its metadata, local file paths,
 * per-file progress, download state and source URLs and headers. Its derived `displayTitle` turns
 * the season and episode numbers into a label.
 */
package app.data.download

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.telsara.app.providers.TvType

@Entity(
    tableName = "downloaded_items",
    indices = [Index(value = ["downloadState"])]
)
/**
 * `contentId` as primary key allows one row per id. The `downloadState` index is the one migration
 * step 2 creates.
 */
data class DownloadedItem(
    @PrimaryKey val contentId: String,
    val title: String,
    val description: String?,
    val posterUrl: String?,
    val type: TvType,
    val season: Int,
    val episode: Int,
    val episodeTitle: String?,
    val videoFilePath: String?,
    val subtitleFilePath: String?,
    val downloadState: DownloadStatus,
    val videoDownloadPercent: Int,
    val subtitleDownloadPercent: Int,
    val qualityLabel: String?,
    val subtitleLang: String?,
    val fileSizeBytes: Long,
    val downloadedAtMs: Long,
    val videoUrl: String?,
    val subtitleUrl: String?,
    val videoHeadersJson: String?,
    val subtitleUrlsJson: String?,
    val subtitleFilePathsJson: String?,
    val subtitleLangsJson: String?,
    val subtitleDownloadPercentsJson: String?
) {
    /**
     * For title "Show": season 2 and episode 5 give "Show · S2 E5", season 0 and episode 3 give
     * "Show · S1 E3", and season 2 and episode 0 give "Show · S2". Zero or negative values, as
     * with the migration's 0 defaults, leave the title alone.
     */
    val displayTitle: String get() = when {
        season > 0 && episode > 0 -> "$title · S${season} E${episode}"
        episode > 0 -> "$title · S1 E${episode}"
        season > 0 -> "$title · S${season}"
        else -> title
    }
}
