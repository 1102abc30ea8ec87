/*
 * Gives one shared Room database (schema version 8: watch_history, favorites, downloaded_items;
 * AppDatabase_Impl and AppDatabaseOpenDelegate). Every caller gets the same instance through
 * getDatabase.
 */
package com.telsara.app.data.local.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.data.download.DatabaseMigrations
import app.data.download.DownloadDao

abstract class AppDatabase : RoomDatabase() {
    /** The downloads DAO (`downloaded_items`), implemented by DownloadedItemDaoImpl. */
    abstract fun getFavoriteDao(): DownloadDao

    /** The live channels, categories and EPG programs by profile (LiveContentDao). */
    fun contentDao(): ContentDao = LiveContentDao

    companion object {
        /**
         * Volatile makes a stored instance visible to other threads, so the unlocked read in
         * getDatabase sees it.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // The application context is used so that the singleton does not keep a reference
                // to an activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "telsara_database"
                )
                    .addMigrations(DatabaseMigrations.MIGRATION_3_4, DatabaseMigrations.MIGRATION_4_5, DatabaseMigrations.MIGRATION_5_6, DatabaseMigrations.MIGRATION_6_7, DatabaseMigrations.MIGRATION_7_8)
                    .build()

                INSTANCE = instance
                instance
            }
        }
    }
}
