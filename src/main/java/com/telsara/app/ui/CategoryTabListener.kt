package com.telsara.app.ui

import tabs.TabEntry
import tabs.TabListener

class CategoryTabListener(private val fragment: CategoriesFragment, private val mode: Int) : TabListener {
    /**
     * Mode 0 switches between two views by tab position. Any other mode filters by the tab's text
     * as a genre.
     */
    override fun onTabSelected(tab: TabEntry) {
        when (mode) {
            0 -> {
                val isPropriety = (tab.position == 1)
                // Only a real change clears the current category and rebuilds the UI.
                if (isPropriety != fragment.isByPropriety) {
                    fragment.isByPropriety = isPropriety
                    fragment.currentCategory = null
                    fragment.updateModeUI()
                }
            }
            else -> {
                var genre: String? = tab.text
                // Text that MessageFormatter rejects is ignored, as is reselecting the current
                // genre.
                if (!MessageFormatter.isValid(genre)) {
                    genre = null
                }
                if (genre != null && fragment.currentGenre != genre) {
                    fragment.currentGenre = genre
                    fragment.filterChannelsByGenre(genre)
                }
            }
        }
    }

    override fun onTabUnselected(tab: TabEntry) {}

    override fun onTabReselected(tab: TabEntry) {}
}
