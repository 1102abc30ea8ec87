package app.data.download;

import androidx.leanback.widget.d1_2;
import androidx.recyclerview.widget.w0_2;

import com.telsara.app.data.local.db.AppDatabase_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import app.tasks.ColumnInfo;
import app.tasks.IndexInfo;
import app.tasks.TableInfo;
import app.util.ValidationResult;
import helpers.LocaleWrapper;
import sqlite.SQLiteConnection;

public final class AppDatabaseOpenDelegate extends w0_2 {
    public final AppDatabase_Impl database;

    public AppDatabaseOpenDelegate(AppDatabase_Impl database) {
        // Schema version 8 matches the last migration target. The first hash is the same value
        // written into room_master_table in a(). Changing the schema means changing both.
        super(8, "70a942efc76e82ab500b9fb6d5ea65cc", "1b32d27dc0a754b01dc8000486228c5c");
        this.database = database;
    }

    @Override
    public void a(SQLiteConnection connection) {
        // The key is contentId, season and episode together, so each episode of a title keeps its
        // own history row. The columns must match what v() expects.
        LocaleWrapper.execSQL(connection, "CREATE TABLE IF NOT EXISTS `watch_history` (`contentId` TEXT NOT NULL, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `title` TEXT NOT NULL, `posterUrl` TEXT, `type` TEXT NOT NULL, `lastWatchedPosition` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `lastWatchedTimestamp` INTEGER NOT NULL, `sourceIndex` INTEGER NOT NULL, `subtitleTrackIndex` INTEGER NOT NULL, `audioTrackIndex` INTEGER NOT NULL, `qualityTrackIndex` INTEGER NOT NULL, `providerName` TEXT NOT NULL, PRIMARY KEY(`contentId`, `season`, `episode`))");
        LocaleWrapper.execSQL(connection, "CREATE TABLE IF NOT EXISTS `favorites` (`contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `posterUrl` TEXT, `type` TEXT NOT NULL, `addedTimestamp` INTEGER NOT NULL, `providerName` TEXT NOT NULL, PRIMARY KEY(`contentId`))");
        // Keyed by contentId alone, so this table holds one row per contentId, whatever its season
        // or episode.
        LocaleWrapper.execSQL(connection, "CREATE TABLE IF NOT EXISTS `downloaded_items` (`contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT, `posterUrl` TEXT, `type` TEXT NOT NULL, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `episodeTitle` TEXT, `videoFilePath` TEXT, `subtitleFilePath` TEXT, `downloadState` TEXT NOT NULL, `videoDownloadPercent` INTEGER NOT NULL, `subtitleDownloadPercent` INTEGER NOT NULL, `qualityLabel` TEXT, `subtitleLang` TEXT, `fileSizeBytes` INTEGER NOT NULL, `downloadedAtMs` INTEGER NOT NULL, `videoUrl` TEXT, `subtitleUrl` TEXT, `videoHeadersJson` TEXT, `subtitleUrlsJson` TEXT, `subtitleFilePathsJson` TEXT, `subtitleLangsJson` TEXT, `subtitleDownloadPercentsJson` TEXT, PRIMARY KEY(`contentId`))");
        // v() expects this index under exactly this name, on downloadState, non-unique and
        // ascending.
        LocaleWrapper.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_downloaded_items_downloadState` ON `downloaded_items` (`downloadState`)");
        LocaleWrapper.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // OR REPLACE overwrites the single row with id 42 rather than adding another when creation
        // runs again.
        LocaleWrapper.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '70a942efc76e82ab500b9fb6d5ea65cc')");
    }

    /**
     * Drops only the three entity tables. room_master_table is left in place.
     */
    @Override
    public void c(SQLiteConnection connection) {
        LocaleWrapper.execSQL(connection, "DROP TABLE IF EXISTS `watch_history`");
        LocaleWrapper.execSQL(connection, "DROP TABLE IF EXISTS `favorites`");
        LocaleWrapper.execSQL(connection, "DROP TABLE IF EXISTS `downloaded_items`");
    }

    @Override
    public void r(SQLiteConnection connection) {
        // No action needed here
    }

    @Override
    public void s(SQLiteConnection connection) {
        int i = AppDatabase_Impl.VERSION;
        database.internalInitInvalidationTracker(connection);
    }

    @Override
    public void t(SQLiteConnection connection) {
        // No action needed
    }

    @Override
    public void u(SQLiteConnection connection) {
        d1_2.g(connection);
    }

    /**
     * Builds the expected shape of each table and compares it with what the connection reports.
     * The first mismatch returns a failure naming the entity with Expected and Found text, and
     * later tables are not checked.
     */
    @Override
    public ValidationResult v(SQLiteConnection connection) {
        HashMap hashMap = new HashMap(14);
        // The first argument follows the primary key order: 1, 2, 3 for contentId, season and
        // episode, and 0 for non-key columns. The boolean matches NOT NULL in the CREATE
        // statement.
        hashMap.put("contentId", new ColumnInfo(1, "contentId", "TEXT", null, true, 1));
        hashMap.put("season", new ColumnInfo(2, "season", "INTEGER", null, true, 1));
        hashMap.put("episode", new ColumnInfo(3, "episode", "INTEGER", null, true, 1));
        hashMap.put("title", new ColumnInfo(0, "title", "TEXT", null, true, 1));
        hashMap.put("posterUrl", new ColumnInfo(0, "posterUrl", "TEXT", null, false, 1));
        hashMap.put("type", new ColumnInfo(0, "type", "TEXT", null, true, 1));
        hashMap.put("lastWatchedPosition", new ColumnInfo(0, "lastWatchedPosition", "INTEGER", null, true, 1));
        hashMap.put("duration", new ColumnInfo(0, "duration", "INTEGER", null, true, 1));
        hashMap.put("lastWatchedTimestamp", new ColumnInfo(0, "lastWatchedTimestamp", "INTEGER", null, true, 1));
        hashMap.put("sourceIndex", new ColumnInfo(0, "sourceIndex", "INTEGER", null, true, 1));
        hashMap.put("subtitleTrackIndex", new ColumnInfo(0, "subtitleTrackIndex", "INTEGER", null, true, 1));
        hashMap.put("audioTrackIndex", new ColumnInfo(0, "audioTrackIndex", "INTEGER", null, true, 1));
        hashMap.put("qualityTrackIndex", new ColumnInfo(0, "qualityTrackIndex", "INTEGER", null, true, 1));
        hashMap.put("providerName", new ColumnInfo(0, "providerName", "TEXT", null, true, 1));
        HashSet hashSet = new HashSet(0);
        // The second set holds the expected indices, and this table has none.
        HashSet hashSet2 = new HashSet(0);
        TableInfo tableInfo = new TableInfo("watch_history", hashMap, hashSet, hashSet2);
        TableInfo read = com.bumptech.glide.d_2.q(connection, "watch_history");
        if (!tableInfo.equals(read)) {
            return new ValidationResult(false, "watch_history(com.telsara.app.data.local.db.WatchHistory).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
        }
        HashMap hashMap2 = new HashMap(6);
        hashMap2.put("contentId", new ColumnInfo(1, "contentId", "TEXT", null, true, 1));
        hashMap2.put("title", new ColumnInfo(0, "title", "TEXT", null, true, 1));
        hashMap2.put("posterUrl", new ColumnInfo(0, "posterUrl", "TEXT", null, false, 1));
        hashMap2.put("type", new ColumnInfo(0, "type", "TEXT", null, true, 1));
        hashMap2.put("addedTimestamp", new ColumnInfo(0, "addedTimestamp", "INTEGER", null, true, 1));
        hashMap2.put("providerName", new ColumnInfo(0, "providerName", "TEXT", null, true, 1));
        HashSet hashSet3 = new HashSet(0);
        HashSet hashSet4 = new HashSet(0);
        TableInfo tableInfo2 = new TableInfo("favorites", hashMap2, hashSet3, hashSet4);
        TableInfo read2 = com.bumptech.glide.d_2.q(connection, "favorites");
        if (!tableInfo2.equals(read2)) {
            return new ValidationResult(false, "favorites(com.telsara.app.data.local.db.Favorite).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
        }
        HashMap hashMap3 = new HashMap(24);
        hashMap3.put("contentId", new ColumnInfo(1, "contentId", "TEXT", null, true, 1));
        hashMap3.put("title", new ColumnInfo(0, "title", "TEXT", null, true, 1));
        hashMap3.put("description", new ColumnInfo(0, "description", "TEXT", null, false, 1));
        hashMap3.put("posterUrl", new ColumnInfo(0, "posterUrl", "TEXT", null, false, 1));
        hashMap3.put("type", new ColumnInfo(0, "type", "TEXT", null, true, 1));
        hashMap3.put("season", new ColumnInfo(0, "season", "INTEGER", null, true, 1));
        hashMap3.put("episode", new ColumnInfo(0, "episode", "INTEGER", null, true, 1));
        hashMap3.put("episodeTitle", new ColumnInfo(0, "episodeTitle", "TEXT", null, false, 1));
        hashMap3.put("videoFilePath", new ColumnInfo(0, "videoFilePath", "TEXT", null, false, 1));
        hashMap3.put("subtitleFilePath", new ColumnInfo(0, "subtitleFilePath", "TEXT", null, false, 1));
        hashMap3.put("downloadState", new ColumnInfo(0, "downloadState", "TEXT", null, true, 1));
        hashMap3.put("videoDownloadPercent", new ColumnInfo(0, "videoDownloadPercent", "INTEGER", null, true, 1));
        hashMap3.put("subtitleDownloadPercent", new ColumnInfo(0, "subtitleDownloadPercent", "INTEGER", null, true, 1));
        hashMap3.put("qualityLabel", new ColumnInfo(0, "qualityLabel", "TEXT", null, false, 1));
        hashMap3.put("subtitleLang", new ColumnInfo(0, "subtitleLang", "TEXT", null, false, 1));
        hashMap3.put("fileSizeBytes", new ColumnInfo(0, "fileSizeBytes", "INTEGER", null, true, 1));
        hashMap3.put("downloadedAtMs", new ColumnInfo(0, "downloadedAtMs", "INTEGER", null, true, 1));
        hashMap3.put("videoUrl", new ColumnInfo(0, "videoUrl", "TEXT", null, false, 1));
        hashMap3.put("subtitleUrl", new ColumnInfo(0, "subtitleUrl", "TEXT", null, false, 1));
        hashMap3.put("videoHeadersJson", new ColumnInfo(0, "videoHeadersJson", "TEXT", null, false, 1));
        hashMap3.put("subtitleUrlsJson", new ColumnInfo(0, "subtitleUrlsJson", "TEXT", null, false, 1));
        hashMap3.put("subtitleFilePathsJson", new ColumnInfo(0, "subtitleFilePathsJson", "TEXT", null, false, 1));
        hashMap3.put("subtitleLangsJson", new ColumnInfo(0, "subtitleLangsJson", "TEXT", null, false, 1));
        hashMap3.put("subtitleDownloadPercentsJson", new ColumnInfo(0, "subtitleDownloadPercentsJson", "TEXT", null, false, 1));
        HashSet hashSet5 = new HashSet(0);
        HashSet hashSet6 = new HashSet(1);
        // This must mirror the CREATE INDEX in a(), or validation fails on every open.
        hashSet6.add(new IndexInfo("index_downloaded_items_downloadState", false, Arrays.asList("downloadState"), Arrays.asList("ASC")));
        TableInfo tableInfo3 = new TableInfo("downloaded_items", hashMap3, hashSet5, hashSet6);
        TableInfo read3 = com.bumptech.glide.d_2.q(connection, "downloaded_items");
        if (!tableInfo3.equals(read3)) {
            return new ValidationResult(false, "downloaded_items(com.telsara.app.data.local.db.DownloadedItem).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
        }
        return new ValidationResult(true, null);
    }
}
