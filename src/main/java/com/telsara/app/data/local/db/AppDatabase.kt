/*
 * Gives one shared Room database with event, channel and favorite DAOs. Every caller gets the same
 * instance through getDatabase.
 */
package com.telsara.app.data.local.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import d7.ChannelDao
import d7.EventDao
import d7.FavoriteDao
import d7.Migrations

abstract class AppDatabase : RoomDatabase() {
    abstract fun getEventDao(): EventDao

    abstract fun getChannelDao(): ChannelDao
    abstract fun getFavoriteDao(): FavoriteDao

    companion object {
        /**
         * Volatile makes a stored instance visible to other threads, so the unlocked read in
         * getDatabase sees it.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context is used so that the singleton does not keep a reference
                // to an activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "telsara_database"
                )
                    .addMigrations(Migrations.MIGRATION_1, Migrations.MIGRATION_2, Migrations.MIGRATION_3, Migrations.MIGRATION_4, Migrations.MIGRATION_5)
                    .build()

                INSTANCE = instance
                instance
            }
        }
    }
}
