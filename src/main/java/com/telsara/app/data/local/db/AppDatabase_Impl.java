/*
 * Implements the Room database over watch_history, favorites and downloaded_items. It builds the
 * invalidation tracker, hands opening to AppDatabaseOpenDelegate and declares no auto-migrations.
 * Each of the three DAOs is created on first request and then shared, using double-checked locking
 * on volatile fields with this as the lock. initInvalidationTracker lets the open delegate, which
 * lives outside this class, start change tracking once a connection is open.
 */
package com.telsara.app.data.local.db;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.SQLiteConnection;

import app.data.download.AppDatabaseOpenDelegate;
import app.data.download.ActivationCallback;
import app.data.download.DownloadedItemDaoImpl;
import app.data.download.ResourceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.reflect.KClass;

public final class AppDatabase_Impl extends AppDatabase {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Created lazily by getFavoriteDao; volatile, so a thread that sees it as non-null also sees a
     * fully built DAO.
     */
    public volatile DownloadedItemDaoImpl downloadedItemsDao;
    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so both maps start empty with capacity 0.
        final java.util.HashMap<String, String> shadowTablesMap = new java.util.HashMap<>(0);
        final java.util.HashMap<String, java.util.Set<String>> viewTables = new java.util.HashMap<>(0);
        // Only these three tables are watched, so a table left out of this list would trigger no
        // invalidation observers.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "watch_history", "favorites" , "downloaded_items");
    }

    @Override
    public final RoomOpenDelegate createOpenDelegate() {
        return new AppDatabaseOpenDelegate(this);
    }

    @Override
    public final List<Migration> createAutoMigrations(final Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
        // The schema uses no auto-migrations, so this method and getRequiredAutoMigrationSpecs
        // return fresh empty collections.
        return new ArrayList<>();
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final Map getRequiredTypeConverters() {
        // Maps each DAO class to the type converters it needs; every list is empty, so no DAO
        // requires one.
        final HashMap<Object, List<Object>> typeConvertersMap = new HashMap<>();
        typeConvertersMap.put(ResourceHolder.class, Collections.emptyList());
        typeConvertersMap.put(ActivationCallback.class, Collections.emptyList());
        typeConvertersMap.put(DownloadedItemDaoImpl.class, Collections.emptyList());
        return typeConvertersMap;
    }

    @Override
    public final DownloadedItemDaoImpl getFavoriteDao() {
        // This unlocked first check serves the common case, once the DAO already exists.
        if (downloadedItemsDao != null) {
            return downloadedItemsDao;
        } else{
            synchronized(this) {
                // Rechecked under the lock so that two threads racing past the first check still
                // create only one instance.
                if(downloadedItemsDao == null) {
                    downloadedItemsDao = new DownloadedItemDaoImpl(this);
                }
                return downloadedItemsDao;
            }
        }
    }
    /**
     * Backs getChannelDao and uses the same lazy, volatile pattern as downloadedItemsDao.
     */
    public volatile ActivationCallback favoritesDao;
    public final ActivationCallback getChannelDao() {
        if (favoritesDao != null) {
            return favoritesDao;
        } else{
            synchronized(this) {
                if(favoritesDao == null) {
                    favoritesDao = new ActivationCallback(this);
                }
                return favoritesDao;
            }
        }
    }

    /**
     * Backs getPlaylistDao and is created lazily like the other two DAOs.
     */
    public volatile ResourceHolder watchHistoryDao;

    public final ResourceHolder getPlaylistDao() {
        if (watchHistoryDao != null) {
            return watchHistoryDao;
        } else{
            synchronized(this) {
                if(watchHistoryDao == null) {
                    watchHistoryDao = new ResourceHolder(this);
                }
                return watchHistoryDao;
            }
        }
    }

    /**
     * Empties the three tables; there are no foreign keys to defer.
     */
    @Override
    public void clearAllTables() {
        performClear(false, "watch_history", "favorites", "downloaded_items");
    }

    /**
     * Lets the open delegate start the invalidation tracker on the opened connection, as Room's
     * own open delegate does from inside the database class.
     */
    public void initInvalidationTracker(SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
    }
}
