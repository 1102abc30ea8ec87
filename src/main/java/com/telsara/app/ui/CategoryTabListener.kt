/*
 * Reacts to tab selection on a CategoriesFragment according to mode: mode 0 switches the
 * fragment's view by tab position, any other mode filters by the tab's text as a genre, and in
 * both cases fragment state and its refresh call change only when the selection really differs.
 */
package com.telsara.app.ui

import com.google.android.material.tabs.TabLayout

class CategoryTabListener(private val fragment: CategoriesFragment, private val mode: Int) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        when (mode) {
            0 -> {
                // Only position 1 selects the propriety view; position 0 or 2 both count as not
                // propriety.
                val isPropriety = (tab.position == 1)
                if (isPropriety != fragment.isByPropriety) {
                    fragment.isByPropriety = isPropriety
                    // currentCategory is reset before updateModeUI runs, so the refresh sees no
                    // selected category.
                    fragment.currentCategory = null
                    fragment.updateModeUI()
                }
            }
            else -> {
                var genre: String? = tab.text?.toString()
                // Empty text is ignored, as is reselecting the current genre.
                if (genre.isNullOrEmpty()) {
                    genre = null
                }
                if (genre != null && fragment.currentGenre != genre) {
                    fragment.currentGenre = genre
                    fragment.filterChannelsByGenre(genre)
                }
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
