/*
 * Keeps the favorite channels as one Gson JSON string in SharedPreferences. Every call reads and
 * decodes the whole list again; add and remove then rewrite it whole, matching channels only by
 * id.
 */
package com.telsara.app.util

import android.content.Context
import android.content.SharedPreferences
import app.channels.FavoriteChannel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object FavoriteManager {
    private const val PREF_NAME = "favorites_prefs"
    private const val KEY_FAVORITES = "favorite_channels"
    val gson = Gson()

    private fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun getFavorites(context: Context): List<FavoriteChannel> {
        val json = getPrefs(context).getString(KEY_FAVORITES, null)
        // With nothing stored yet, the list is empty.
        if (json == null) return emptyList()

        val type = object : TypeToken<List<FavoriteChannel>>() {}.type
        // JSON that fails to parse also gives an empty list, so a later add saves a list holding
        // only the new channel.
        return try {
            gson.fromJson<List<FavoriteChannel>>(json, type)
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun isFavorite(context: Context, channelId: Int): Boolean {
        return getFavorites(context).any { it.id == channelId }
    }

    fun addFavorite(context: Context, channel: FavoriteChannel) {
        val favorites = getFavorites(context).toMutableList()
        // A channel whose id is already present is ignored, and the stored entry keeps its old
        // name, logo and URL.
        if (favorites.any { it.id == channel.id }) return
        favorites.add(channel)
        saveFavorites(context, favorites)
    }

    fun removeFavorite(context: Context, channelId: Int) {
        val favorites = getFavorites(context).toMutableList()
        // The list is written back only when at least one entry was removed.
        val removed = favorites.removeIf { it.id == channelId }
        if (removed) {
            saveFavorites(context, favorites)
        }
    }

    private fun saveFavorites(context: Context, favorites: List<FavoriteChannel>) {
        val json = gson.toJson(favorites)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next getFavorites already sees the change.
        getPrefs(context).edit().putString(KEY_FAVORITES, json).apply()
    }
}
