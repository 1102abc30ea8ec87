package com.telsara.app.data.local.db;

import androidx.recyclerview.widget.w0_2;

import app.data.download.AppDatabaseOpenDelegate;
import app.data.download.ActivationCallback;
import app.data.download.DownloadedItemDaoImpl;
import app.data.download.ResourceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tracker.DbMaintenance;

/**
 * Creates its three DAOs lazily, each at most once per database instance.
 */
public final class AppDatabase_Impl extends AppDatabase {
    public static final int DEFAULT_VALUE = 0;

    public volatile DownloadedItemDaoImpl downloadedItemsDao;
    @Override
    public final DbMaintenance createInvalidationTracker() {
        // There are no shadow tables or views. The tracker watches exactly these three tables,
        // whose names must match the created tables.
        final java.util.HashMap<String, String> shadowTablesMap = new java.util.HashMap<>(0);
        final java.util.HashMap<String, java.util.Set<String>> viewTables = new java.util.HashMap<>(0);
        return new DbMaintenance(this, shadowTablesMap, viewTables, "watch_history", "favorites" , "downloaded_items");
    }

    @Override
    public final w0_2 createOpenDelegate() {
        return new AppDatabaseOpenDelegate(this);
    }

    @Override
    public final List createAutoMigrations(final LinkedHashMap autoMigrationSpecs) {
        // Returns a fresh empty list because no automatic migrations are declared.
        return new ArrayList<>();
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final Map getRequiredTypeConverters() {
        // Each DAO class is registered with an empty list, so none of them requires a type
        // converter.
        final HashMap<Object, List<Object>> typeConvertersMap = new HashMap<>();
        typeConvertersMap.put(ResourceHolder.class, Collections.emptyList());
        typeConvertersMap.put(ActivationCallback.class, Collections.emptyList());
        typeConvertersMap.put(DownloadedItemDaoImpl.class, Collections.emptyList());
        return typeConvertersMap;
    }

    @Override
    public final DownloadedItemDaoImpl getFavoriteDao() {
        // Double-checked locking: volatile makes a DAO built under the lock fully visible to
        // threads that read it without locking.
        if (downloadedItemsDao != null) {
            return downloadedItemsDao;
        } else{
            // All three getters lock on this, so racing threads end up sharing one DAO.
            synchronized(this) {
                if(downloadedItemsDao == null) {
                    downloadedItemsDao = new DownloadedItemDaoImpl(this);
                }
                return downloadedItemsDao;
            }
        }
    }
    public volatile ActivationCallback favoritesDao;
    @Override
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

    public volatile ResourceHolder watchHistoryDao;

    @Override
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
}
