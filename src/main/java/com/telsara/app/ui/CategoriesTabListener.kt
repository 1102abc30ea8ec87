/*
 * Tab listener for CategoriesFragment with two uses: mode 0 switches between the fragment's two
 * browsing modes, and any other mode filters channels by the genre held in the tab's tag.
 */
package com.telsara.app.ui

import com.google.android.material.tabs.TabLayout

class CategoriesTabListener(val fragment: CategoriesFragment, val mode: Int) : TabLayout.OnTabSelectedListener {
    @Override
    override fun onTabSelected(tab: TabLayout.Tab) {
        val tabMode: Int = mode
        if (tabMode != 0) {
            // A null or empty tag counts as no genre and is ignored, and reselecting the current
            // genre does nothing.
            var genre: String? = tab.tag as String?
            if (genre.isNullOrEmpty()) {
                genre = null
            }
            if (genre != null) {
                if (!(fragment.currentGenre == genre)) {
                    fragment.currentGenre = genre
                    fragment.filterChannelsByGenre(genre)
                }
            }
            return
        }
        // Position 1 turns by-propriety mode on and any other position turns it off. The category
        // is cleared and the UI refreshed only when the mode really changes.
        val allCats: Boolean = tab.position == 1
        if (!(allCats == fragment.isByPropriety)) {
            fragment.isByPropriety = allCats
            fragment.currentCategory = null
            fragment.updateModeUI()
        }
    }

    @Override
    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    @Override
    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
