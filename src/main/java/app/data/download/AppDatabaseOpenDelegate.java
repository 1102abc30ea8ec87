/*
 * Defines the SQLite schema Room uses when it opens the app database. It creates the
 * watch_history, favorites and downloaded_items tables plus Room's identity table, and it can drop
 * the three entity tables. When the database opens, it checks each table against a hand-built
 * expected TableInfo. onValidateSchema builds that expected description for one table at a time,
 * compares it with what the live connection reports, and stops with a failed result at the first
 * difference. The create statements, the expected TableInfo entries and the identity hash given to
 * the constructor describe one schema and must change together.
 */
package app.data.download;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.telsara.app.data.local.db.AppDatabase_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabaseOpenDelegate extends RoomOpenDelegate {
    /**
     * Used only by onOpen, which passes each opened connection to the database's invalidation
     * tracker setup.
     */
    public final AppDatabase_Impl database;

    public AppDatabaseOpenDelegate(AppDatabase_Impl database) {
        // Schema version 8 matches the last migration target. The first hash is the same value
        // written into room_master_table in createAllTables(). Changing the schema means changing both.
        super(8, "70a942efc76e82ab500b9fb6d5ea65cc", "1b04c7bb08e9203a62bbbfc2d10e24b3");
        this.database = database;
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on a file that already holds the tables
     * leaves them as they are instead of failing.
     */
    @Override
    public void createAllTables(SQLiteConnection connection) {
        // The key is contentId, season and episode together, so each episode of a title keeps its
        // own history row. The columns must match what onValidateSchema() expects.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `watch_history` (`contentId` TEXT NOT NULL, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `title` TEXT NOT NULL, `posterUrl` TEXT, `type` TEXT NOT NULL, `lastWatchedPosition` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `lastWatchedTimestamp` INTEGER NOT NULL, `sourceIndex` INTEGER NOT NULL, `subtitleTrackIndex` INTEGER NOT NULL, `audioTrackIndex` INTEGER NOT NULL, `qualityTrackIndex` INTEGER NOT NULL, `providerName` TEXT NOT NULL, PRIMARY KEY(`contentId`, `season`, `episode`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `favorites` (`contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `posterUrl` TEXT, `type` TEXT NOT NULL, `addedTimestamp` INTEGER NOT NULL, `providerName` TEXT NOT NULL, PRIMARY KEY(`contentId`))");
        // Keyed on contentId alone: unlike watch_history, season and episode are plain columns
        // here, so at most one row can exist per contentId. All the *Json columns are nullable
        // TEXT.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `downloaded_items` (`contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT, `posterUrl` TEXT, `type` TEXT NOT NULL, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `episodeTitle` TEXT, `videoFilePath` TEXT, `subtitleFilePath` TEXT, `downloadState` TEXT NOT NULL, `videoDownloadPercent` INTEGER NOT NULL, `subtitleDownloadPercent` INTEGER NOT NULL, `qualityLabel` TEXT, `subtitleLang` TEXT, `fileSizeBytes` INTEGER NOT NULL, `downloadedAtMs` INTEGER NOT NULL, `videoUrl` TEXT, `subtitleUrl` TEXT, `videoHeadersJson` TEXT, `subtitleUrlsJson` TEXT, `subtitleFilePathsJson` TEXT, `subtitleLangsJson` TEXT, `subtitleDownloadPercentsJson` TEXT, PRIMARY KEY(`contentId`))");
        // onValidateSchema() expects this index under exactly this name, on downloadState, non-unique and
        // ascending.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_downloaded_items_downloadState` ON `downloaded_items` (`downloadState`)");
        // room_master_table is not among the tables dropAllTables drops, so the stored identity
        // hash outlives a drop of the entity tables.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row, so running this again overwrites the
        // hash instead of adding a second row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '70a942efc76e82ab500b9fb6d5ea65cc')");
    }

    /**
     * Drops only the three entity tables; SQLite removes the downloadState index together with
     * downloaded_items.
     */
    @Override
    public void dropAllTables(SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `watch_history`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `favorites`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `downloaded_items`");
    }

    @Override
    public void onCreate(SQLiteConnection connection) {
        // No action needed here
    }

    @Override
    public void onOpen(SQLiteConnection connection) {
        // Runs on each open and needs the live connection, which is why the delegate keeps a
        // reference to the database.
        database.initInvalidationTracker(connection);
    }

    @Override
    public void onPostMigrate(SQLiteConnection connection) {
        // No action needed
    }

    @Override
    public void onPreMigrate(SQLiteConnection connection) {
        // Before any migration steps run, Room's helper removes the triggers it keeps for FTS
        // table sync.
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        // Expected columns of watch_history, sized for its 14 columns. Each Column gives the name,
        // SQL type, NOT NULL flag, position in the primary key (0 for none), default value (null
        // for every column here) and a trailing 1 used for all columns.
        HashMap<String, TableInfo.Column> hashMap = new HashMap<>(14);
        // contentId, season and episode get key positions 1, 2 and 3, following the order in
        // PRIMARY KEY(contentId, season, episode).
        hashMap.put("contentId", new TableInfo.Column("contentId", "TEXT", true, 1, null, 1));
        hashMap.put("season", new TableInfo.Column("season", "INTEGER", true, 2, null, 1));
        hashMap.put("episode", new TableInfo.Column("episode", "INTEGER", true, 3, null, 1));
        hashMap.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        // posterUrl is the one nullable column in this table, matching its TEXT declaration
        // without NOT NULL.
        hashMap.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", false, 0, null, 1));
        hashMap.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        hashMap.put("lastWatchedPosition", new TableInfo.Column("lastWatchedPosition", "INTEGER", true, 0, null, 1));
        hashMap.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        hashMap.put("lastWatchedTimestamp", new TableInfo.Column("lastWatchedTimestamp", "INTEGER", true, 0, null, 1));
        hashMap.put("sourceIndex", new TableInfo.Column("sourceIndex", "INTEGER", true, 0, null, 1));
        hashMap.put("subtitleTrackIndex", new TableInfo.Column("subtitleTrackIndex", "INTEGER", true, 0, null, 1));
        hashMap.put("audioTrackIndex", new TableInfo.Column("audioTrackIndex", "INTEGER", true, 0, null, 1));
        hashMap.put("qualityTrackIndex", new TableInfo.Column("qualityTrackIndex", "INTEGER", true, 0, null, 1));
        hashMap.put("providerName", new TableInfo.Column("providerName", "TEXT", true, 0, null, 1));
        // The first set holds expected foreign keys and the second expected indices; watch_history
        // has neither, so both stay empty.
        HashSet hashSet = new HashSet(0);
        HashSet hashSet2 = new HashSet(0);
        TableInfo tableInfo = new TableInfo("watch_history", hashMap, hashSet, hashSet2);
        // Reads the table's actual columns, foreign keys and indices from the open connection.
        TableInfo read = TableInfo.read(connection, "watch_history");
        // On a mismatch the method returns at once, so favorites and downloaded_items are not
        // checked in that call. The message carries both the expected and the found description,
        // so the differing column can be seen.
        if (!tableInfo.equals(read)) {
            return new RoomOpenDelegate.ValidationResult(false, "watch_history(com.telsara.app.data.local.db.WatchHistory).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
        }
        // favorites has six columns, is keyed on contentId alone (position 1), and has posterUrl
        // as its only nullable column.
        HashMap<String, TableInfo.Column> hashMap2 = new HashMap<>(6);
        hashMap2.put("contentId", new TableInfo.Column("contentId", "TEXT", true, 1, null, 1));
        hashMap2.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        hashMap2.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", false, 0, null, 1));
        hashMap2.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        hashMap2.put("addedTimestamp", new TableInfo.Column("addedTimestamp", "INTEGER", true, 0, null, 1));
        hashMap2.put("providerName", new TableInfo.Column("providerName", "TEXT", true, 0, null, 1));
        HashSet hashSet3 = new HashSet(0);
        HashSet hashSet4 = new HashSet(0);
        TableInfo tableInfo2 = new TableInfo("favorites", hashMap2, hashSet3, hashSet4);
        TableInfo read2 = TableInfo.read(connection, "favorites");
        if (!tableInfo2.equals(read2)) {
            return new RoomOpenDelegate.ValidationResult(false, "favorites(com.telsara.app.data.local.db.Favorite).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
        }
        // 24 columns. season and episode are NOT NULL here but have key position 0, because only
        // contentId is the key.
        HashMap<String, TableInfo.Column> hashMap3 = new HashMap<>(24);
        hashMap3.put("contentId", new TableInfo.Column("contentId", "TEXT", true, 1, null, 1));
        hashMap3.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        hashMap3.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        hashMap3.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", false, 0, null, 1));
        hashMap3.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        hashMap3.put("season", new TableInfo.Column("season", "INTEGER", true, 0, null, 1));
        hashMap3.put("episode", new TableInfo.Column("episode", "INTEGER", true, 0, null, 1));
        hashMap3.put("episodeTitle", new TableInfo.Column("episodeTitle", "TEXT", false, 0, null, 1));
        hashMap3.put("videoFilePath", new TableInfo.Column("videoFilePath", "TEXT", false, 0, null, 1));
        hashMap3.put("subtitleFilePath", new TableInfo.Column("subtitleFilePath", "TEXT", false, 0, null, 1));
        hashMap3.put("downloadState", new TableInfo.Column("downloadState", "TEXT", true, 0, null, 1));
        hashMap3.put("videoDownloadPercent", new TableInfo.Column("videoDownloadPercent", "INTEGER", true, 0, null, 1));
        hashMap3.put("subtitleDownloadPercent", new TableInfo.Column("subtitleDownloadPercent", "INTEGER", true, 0, null, 1));
        hashMap3.put("qualityLabel", new TableInfo.Column("qualityLabel", "TEXT", false, 0, null, 1));
        hashMap3.put("subtitleLang", new TableInfo.Column("subtitleLang", "TEXT", false, 0, null, 1));
        hashMap3.put("fileSizeBytes", new TableInfo.Column("fileSizeBytes", "INTEGER", true, 0, null, 1));
        hashMap3.put("downloadedAtMs", new TableInfo.Column("downloadedAtMs", "INTEGER", true, 0, null, 1));
        hashMap3.put("videoUrl", new TableInfo.Column("videoUrl", "TEXT", false, 0, null, 1));
        hashMap3.put("subtitleUrl", new TableInfo.Column("subtitleUrl", "TEXT", false, 0, null, 1));
        hashMap3.put("videoHeadersJson", new TableInfo.Column("videoHeadersJson", "TEXT", false, 0, null, 1));
        hashMap3.put("subtitleUrlsJson", new TableInfo.Column("subtitleUrlsJson", "TEXT", false, 0, null, 1));
        hashMap3.put("subtitleFilePathsJson", new TableInfo.Column("subtitleFilePathsJson", "TEXT", false, 0, null, 1));
        hashMap3.put("subtitleLangsJson", new TableInfo.Column("subtitleLangsJson", "TEXT", false, 0, null, 1));
        hashMap3.put("subtitleDownloadPercentsJson", new TableInfo.Column("subtitleDownloadPercentsJson", "TEXT", false, 0, null, 1));
        // No foreign keys are expected; the index set holds the single downloadState index.
        HashSet hashSet5 = new HashSet(0);
        HashSet hashSet6 = new HashSet(1);
        // This must mirror the CREATE INDEX in createAllTables(), or validation fails on every open.
        hashSet6.add(new TableInfo.Index("index_downloaded_items_downloadState", false, Arrays.asList("downloadState"), Arrays.asList("ASC")));
        TableInfo tableInfo3 = new TableInfo("downloaded_items", hashMap3, hashSet5, hashSet6);
        TableInfo read3 = TableInfo.read(connection, "downloaded_items");
        if (!tableInfo3.equals(read3)) {
            return new RoomOpenDelegate.ValidationResult(false, "downloaded_items(com.telsara.app.data.local.db.DownloadedItem).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
        }
        // Reached only when all three tables match; a passing result carries a null message.
        return new RoomOpenDelegate.ValidationResult(true, null);
    }
}
