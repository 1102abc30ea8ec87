package com.telsara.app.ui

import com.telsara.app.providers.TvType

/**
 * One Favourites tab: its label and the kind of item it lists (FavoritesFragment.refreshFavorites
 * picks the list by tvType).
 */
data class FavoriteCategory(val label: String, val tvType: TvType)
