/*
 * Writes rows of three Room tables through a raw SQLiteConnection: kind 0 targets
 * downloaded_items, kind 1 favorites, and every other kind watch_history. insert picks the
 * matching INSERT OR REPLACE text, prepares it, lets bind fill each placeholder from the model
 * object, and steps it once. The companion holds two helpers that stand apart from this flow: one
 * checks a database name before starting a Room builder, and the other runs a SQL string on a
 * pooled connection.
 */
package app.data.download

import android.content.Context
import androidx.room.PooledConnection
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.execSQL
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Binds and inserts rows of the table selected by [kind].
 */
class EntityAdapter(val kind: Int, target: Any?) {
    companion object {
        /**
         * Rejects null, empty or whitespace-only names and the reserved ":memory:" name with
         * IllegalArgumentException, so a database built here always has a real name. It returns
         * the unbuilt builder, which the caller still has to configure and build.
         */
        fun <T : RoomDatabase> buildDatabase(context: Context, klass: Class<T>, name: String?): RoomDatabase.Builder<T> {
            if (name.isNullOrBlank()) {
                throw IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder")
            }
            if (name == ":memory:") {
                throw IllegalArgumentException("Cannot build a database with the special name ':memory:'. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder")
            }
            return Room.databaseBuilder(context, klass, name)
        }

        suspend fun runTransaction(runner: PooledConnection, name: String) {
            // The name argument is passed as the SQL text to execute, and the call suspends until
            // the pooled connection has run it.
            runner.execSQL(name)
        }
    }

    /**
     * Placeholders are 1-based, and their order must match the column list in insert's SQL for the
     * same kind. value must be the model class for that kind, or the cast throws
     * ClassCastException.
     */
    fun bind(statement: SQLiteStatement, value: Any) {
        when (kind) {
            0 -> {
                val item = value as DownloadedItem
                if (item.contentId == null) statement.bindNull(1) else statement.bindText(1, item.contentId!!)
                if (item.title == null) statement.bindNull(2) else statement.bindText(2, item.title!!)
                if (item.description == null) statement.bindNull(3) else statement.bindText(3, item.description!!)
                if (item.posterUrl == null) statement.bindNull(4) else statement.bindText(4, item.posterUrl!!)
                // The type here, and the download state below, are stored as the text of their
                // name property.
                val typeName = item.type.name
                if (typeName == null) statement.bindNull(5) else statement.bindText(5, typeName)
                // Int fields widen to Long for bindLong with no loss.
                statement.bindLong(6, item.season.toLong())
                statement.bindLong(7, item.episode.toLong())
                if (item.episodeTitle == null) statement.bindNull(8) else statement.bindText(8, item.episodeTitle!!)
                if (item.videoFilePath == null) statement.bindNull(9) else statement.bindText(9, item.videoFilePath!!)
                if (item.subtitleFilePath == null) statement.bindNull(10) else statement.bindText(10, item.subtitleFilePath!!)
                val stateName = item.downloadState.name
                if (stateName == null) statement.bindNull(11) else statement.bindText(11, stateName)
                statement.bindLong(12, item.videoDownloadPercent.toLong())
                statement.bindLong(13, item.subtitleDownloadPercent.toLong())
                if (item.qualityLabel == null) statement.bindNull(14) else statement.bindText(14, item.qualityLabel!!)
                if (item.subtitleLang == null) statement.bindNull(15) else statement.bindText(15, item.subtitleLang!!)
                statement.bindLong(16, item.fileSizeBytes)
                statement.bindLong(17, item.downloadedAtMs)
                if (item.videoUrl == null) statement.bindNull(18) else statement.bindText(18, item.videoUrl!!)
                if (item.subtitleUrl == null) statement.bindNull(19) else statement.bindText(19, item.subtitleUrl!!)
                if (item.videoHeadersJson == null) statement.bindNull(20) else statement.bindText(20, item.videoHeadersJson!!)
                if (item.subtitleUrlsJson == null) statement.bindNull(21) else statement.bindText(21, item.subtitleUrlsJson!!)
                if (item.subtitleFilePathsJson == null) statement.bindNull(22) else statement.bindText(22, item.subtitleFilePathsJson!!)
                if (item.subtitleLangsJson == null) statement.bindNull(23) else statement.bindText(23, item.subtitleLangsJson!!)
                if (item.subtitleDownloadPercentsJson == null) statement.bindNull(24) else statement.bindText(24, item.subtitleDownloadPercentsJson!!)
            }
            1 -> {
                val fav = value as Favorite
                // Six placeholders, bound in the order contentId, title, posterUrl, type,
                // addedTimestamp, providerName.
                if (fav.contentId == null) statement.bindNull(1) else statement.bindText(1, fav.contentId!!)
                if (fav.title == null) statement.bindNull(2) else statement.bindText(2, fav.title!!)
                if (fav.posterUrl == null) statement.bindNull(3) else statement.bindText(3, fav.posterUrl!!)
                val typeName = fav.type.name
                if (typeName == null) statement.bindNull(4) else statement.bindText(4, typeName)
                statement.bindLong(5, fav.addedTimestamp)
                if (fav.providerName == null) statement.bindNull(6) else statement.bindText(6, fav.providerName!!)
            }
            else -> {
                // Any kind other than 0 or 1 lands here, so such an adapter expects a
                // WatchHistory.
                val history = value as WatchHistory
                if (history.contentId == null) statement.bindNull(1) else statement.bindText(1, history.contentId!!)
                statement.bindLong(2, history.season.toLong())
                statement.bindLong(3, history.episode.toLong())
                if (history.title == null) statement.bindNull(4) else statement.bindText(4, history.title!!)
                if (history.posterUrl == null) statement.bindNull(5) else statement.bindText(5, history.posterUrl!!)
                val typeName = history.type.name
                if (typeName == null) statement.bindNull(6) else statement.bindText(6, typeName)
                statement.bindLong(7, history.lastWatchedPosition)
                statement.bindLong(8, history.duration)
                statement.bindLong(9, history.lastWatchedTimestamp)
                statement.bindLong(10, history.sourceIndex.toLong())
                statement.bindLong(11, history.subtitleTrackIndex.toLong())
                statement.bindLong(12, history.audioTrackIndex.toLong())
                statement.bindLong(13, history.qualityTrackIndex.toLong())
                if (history.providerName == null) statement.bindNull(14) else statement.bindText(14, history.providerName!!)
            }
        }
    }

    fun insert(connection: SQLiteConnection, value: Any) {
        val sql = when (kind) {
            // INSERT OR REPLACE makes a write that hits an existing key overwrite that row instead
            // of failing. downloaded_items lists 24 columns against 24 placeholders, which kind 0
            // of bind fills.
            0 -> "INSERT OR REPLACE INTO `downloaded_items` (`contentId`,`title`,`description`,`posterUrl`,`type`,`season`,`episode`,`episodeTitle`,`videoFilePath`,`subtitleFilePath`,`downloadState`,`videoDownloadPercent`,`subtitleDownloadPercent`,`qualityLabel`,`subtitleLang`,`fileSizeBytes`,`downloadedAtMs`,`videoUrl`,`subtitleUrl`,`videoHeadersJson`,`subtitleUrlsJson`,`subtitleFilePathsJson`,`subtitleLangsJson`,`subtitleDownloadPercentsJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            // favorites takes 6 columns and watch_history below takes 14, each matching its bind
            // branch.
            1 -> "INSERT OR REPLACE INTO `favorites` (`contentId`,`title`,`posterUrl`,`type`,`addedTimestamp`,`providerName`) VALUES (?,?,?,?,?,?)"
            else -> "INSERT OR REPLACE INTO `watch_history` (`contentId`,`season`,`episode`,`title`,`posterUrl`,`type`,`lastWatchedPosition`,`duration`,`lastWatchedTimestamp`,`sourceIndex`,`subtitleTrackIndex`,`audioTrackIndex`,`qualityTrackIndex`,`providerName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        }
        // A new statement is prepared on each call. use closes it even if bind or step throws, and
        // a single step runs the insert.
        val statement = connection.prepare(sql)
        statement.use {
            bind(statement, value)
            statement.step()
        }
    }
}
