/*
 * Applies one Room schema step to the download database, chosen only by the `version` constructor
 * value and not by the start and end versions. Those two numbers just tell Room when to run this
 * migration. Each step therefore needs its own instance, with `version` matching its start and end
 * pair. Steps 1 to 3 alter `downloaded_items`, so step 0 must already have created it.
 */
package app.data.download

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// [version] selects which schema change this migration applies.
class DownloadMigration(
    startVersion: Int,
    endVersion: Int,
    private val version: Int
) : Migration(startVersion, endVersion) {
    override fun migrate(db: SupportSQLiteDatabase) {
        when (version) {
            // IF NOT EXISTS makes this a no-op on an existing table. Its seventeen columns match
            // the first seventeen fields of `DownloadedItem`.
            0 -> db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS downloaded_items (
                    contentId TEXT NOT NULL PRIMARY KEY,
                    title TEXT NOT NULL,
                    description TEXT,
                    posterUrl TEXT,
                    type TEXT NOT NULL,
                    season INTEGER NOT NULL DEFAULT 0,
                    episode INTEGER NOT NULL DEFAULT 0,
                    episodeTitle TEXT,
                    videoFilePath TEXT,
                    subtitleFilePath TEXT,
                    downloadState TEXT NOT NULL DEFAULT 'QUEUED',
                    videoDownloadPercent INTEGER NOT NULL DEFAULT 0,
                    subtitleDownloadPercent INTEGER NOT NULL DEFAULT 0,
                    qualityLabel TEXT,
                    subtitleLang TEXT,
                    fileSizeBytes INTEGER NOT NULL DEFAULT 0,
                    downloadedAtMs INTEGER NOT NULL DEFAULT 0
                )
            """.trimIndent()
            )
            1 -> {
                // ADD COLUMN has no IF NOT EXISTS guard, so running this step twice fails on the
                // duplicate column. Existing rows get NULL in the new nullable columns.
                db.execSQL("ALTER TABLE downloaded_items ADD COLUMN videoUrl TEXT")
                db.execSQL("ALTER TABLE downloaded_items ADD COLUMN subtitleUrl TEXT")
                db.execSQL("ALTER TABLE downloaded_items ADD COLUMN videoHeadersJson TEXT")
            }
            2 -> {
                // The name follows Room's index_<table>_<column> pattern for the entity's
                // `Index(["downloadState"])`, so the migrated schema matches the entity.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_downloaded_items_downloadState ON downloaded_items(downloadState)")
            }
            3 -> {
                db.execSQL("ALTER TABLE downloaded_items ADD COLUMN subtitleUrlsJson TEXT")
                db.execSQL("ALTER TABLE downloaded_items ADD COLUMN subtitleFilePathsJson TEXT")
                db.execSQL("ALTER TABLE downloaded_items ADD COLUMN subtitleLangsJson TEXT")
                db.execSQL("ALTER TABLE downloaded_items ADD COLUMN subtitleDownloadPercentsJson TEXT")
            }
            else -> {
                // `else` catches every value other than 0 to 3, including negative ones. SQLite
                // needs the DEFAULT to add a NOT NULL column, and existing rows take that string.
                db.execSQL("ALTER TABLE watch_history ADD COLUMN providerName TEXT NOT NULL DEFAULT 'DirectMovieBoxProvider'")
                db.execSQL("ALTER TABLE favorites ADD COLUMN providerName TEXT NOT NULL DEFAULT 'DirectMovieBoxProvider'")
            }
        }
    }
}
