package app.data.download

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.telsara.app.data.local.db.Converters

/**
 * Reads the downloaded_items row with [contentId] (DownloadDao.getByContentId), or null when there
 * is none. Columns are read as DownloadQueryFunction reads them.
 */
class DownloadedItemByContentId(private val contentId: String) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        val stmt = (arg as SQLiteConnection).prepare("SELECT * FROM downloaded_items WHERE contentId = ? LIMIT 1")
        try {
            stmt.bindText(1, contentId)
            if (!stmt.step()) return null
            fun text(name: String): String? {
                val i = getColumnIndexOrThrow(stmt, name)
                return if (stmt.isNull(i)) null else stmt.getText(i)
            }
            fun long(name: String): Long = stmt.getLong(getColumnIndexOrThrow(stmt, name))
            return DownloadedItem(
                contentId = stmt.getText(getColumnIndexOrThrow(stmt, "contentId")),
                title = stmt.getText(getColumnIndexOrThrow(stmt, "title")),
                description = text("description"),
                posterUrl = text("posterUrl"),
                type = Converters.toTvType(text("type")),
                season = long("season").toInt(),
                episode = long("episode").toInt(),
                episodeTitle = text("episodeTitle"),
                videoFilePath = text("videoFilePath"),
                subtitleFilePath = text("subtitleFilePath"),
                downloadState = Converters.toDownloadStatus(text("downloadState")),
                videoDownloadPercent = long("videoDownloadPercent").toInt(),
                subtitleDownloadPercent = long("subtitleDownloadPercent").toInt(),
                qualityLabel = text("qualityLabel"),
                subtitleLang = text("subtitleLang"),
                fileSizeBytes = long("fileSizeBytes"),
                downloadedAtMs = long("downloadedAtMs"),
                videoUrl = text("videoUrl"),
                subtitleUrl = text("subtitleUrl"),
                videoHeadersJson = text("videoHeadersJson"),
                subtitleUrlsJson = text("subtitleUrlsJson"),
                subtitleFilePathsJson = text("subtitleFilePathsJson"),
                subtitleLangsJson = text("subtitleLangsJson"),
                subtitleDownloadPercentsJson = text("subtitleDownloadPercentsJson"),
            )
        } finally {
            stmt.close()
        }
    }
}
