/*
 * Reads and rewrites the favorite-channel list, kept as one Gson JSON string under a single key in
 * private shared preferences. removeFavorite loads the list through getFavorites, filters it with
 * ChannelIdMatcher, and writes it back to the same file and key.
 */
package app.channels

import android.content.Context
import com.telsara.app.util.FavoritesTypeToken
import com.google.gson.Gson

object FavoriteStore {

    private val json = Gson()

    fun getFavorites(context: Context): List<FavoriteChannel> {
        val prefs = context.applicationContext
            .getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE)

        // A missing key gives an empty list and no parsing happens.
        val jsonString = prefs.getString("favorite_channels", null)
            ?: return emptyList()

        val type = FavoritesTypeToken().type

        return try {
            json.fromJson(jsonString, type)

        } catch (_: Exception) {
            // Malformed or mismatched JSON is treated as having no favorites instead of being
            // thrown.
            emptyList()
        }

    }

    fun removeFavorite(context: Context, id: Int) {
        val list = getFavorites(context).toMutableList()
        // removeIf drops every entry with that id, and storage is rewritten only when at least one
        // entry was removed.
        if (list.removeIf(ChannelIdMatcher(id))) {
            val jsonString = json.toJson(list)
            context.applicationContext
                .getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("favorite_channels", jsonString)
                .apply()
        }
    }
}
