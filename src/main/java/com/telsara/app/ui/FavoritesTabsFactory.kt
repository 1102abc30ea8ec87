/*
 * Builds a tab's content on demand: tab 0 gets a ContentRepository made from the fragment's
 * context, and every other index gets the same three favorite categories for live TV, movies and
 * TV series.
 */
package com.telsara.app.ui

import com.telsara.app.R
import com.telsara.app.providers.TvType
import app.db.tasks.ContentRepository

class FavoritesTabsFactory(private val fragment: FavoritesFragment, private val tabIndex: Int) : () -> Any {

    override fun invoke(): Any = when (this.tabIndex) {
        0 -> ContentRepository(fragment.requireContext())
        else -> listOf(
            FavoriteCategory(fragment.getString(R.string.title_live_tv), TvType.Live),
            FavoriteCategory(fragment.getString(R.string.title_movies), TvType.Movie),
            FavoriteCategory(fragment.getString(R.string.title_tv_shows), TvType.TvSeries),
        )
    }
}
