package com.telsara.app.util

import app.channels.FavoriteChannel
import com.google.gson.reflect.TypeToken

/**
 * The Gson type of the stored favourites list (favorite_channels), kept as a class so the
 * generic element type survives erasure.
 */
class FavoritesTypeToken : TypeToken<List<FavoriteChannel>>()
