/*
 * Dispatches TabLayout selections by mode, casting owner at selection time to whatever that mode
 * needs: a favorites, movie-details or movies fragment, a VOD header adapter, or, for any other
 * mode, a ViewPager2. Only selection does anything; unselecting and reselecting are no-ops, so
 * tapping the current tab again never reloads content.
 */
package com.telsara.app.ui

import androidx.viewpager2.widget.ViewPager2
import app.vod.VodHeaderAdapter
import com.telsara.app.ui.movies.MovieDetailsFragment
import com.telsara.app.ui.movies.MoviesFragment
import com.google.android.material.tabs.TabLayout

class TabSelectionListener(val mode: Int, val owner: Any?) : TabLayout.OnTabSelectedListener {
    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        when (mode) {
            0 -> {
                val fragment = owner as FavoritesFragment
                val types = fragment.categories
                val index = tab.position
                // A tab position outside the category list falls back to the first category before
                // the favorites are refreshed.
                fragment.selectedCategory = if (index in types.indices) types[index] else types[0]
                fragment.refreshFavorites()
            }
            1 -> {
                val fragment = owner as MovieDetailsFragment
                val text = tab.text.toString()
                fragment.updateTabVisibility(text)
            }
            2 -> {
                val index = tab.position
                val fragment = owner as MoviesFragment
                // Selecting the tab that is already recorded does nothing, so loadMovies runs only
                // when the index actually changes.
                if (index != fragment.selectedTab) {
                    fragment.selectedTab = index
                    val category = fragment.tabs[index]
                    fragment.loadMovies(category.type, category.channelId)
                }
            }
            3 -> {
                val adapter = owner as VodHeaderAdapter
                val isPopular = tab.position == 1
                // Position 1 means Popular and every other position, including 0 and 2, means
                // Latest; the callback fires only when that value differs from the one stored on
                // the adapter.
                val sourceValue = if (isPopular) "Popular" else "Latest"
                val currentSource = adapter.dataStorage as String?
                if (sourceValue != currentSource) {
                    adapter.dataStorage = sourceValue
                    val callback = adapter.callback as VodBrowseCallbacks
                    callback.invoke(sourceValue)
                }
            }
            else -> {
                val pager = owner as ViewPager2
                pager.setCurrentItem(tab.position, true)
            }
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
