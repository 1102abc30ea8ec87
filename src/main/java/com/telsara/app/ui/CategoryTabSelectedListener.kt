package com.telsara.app.ui

import com.google.android.material.tabs.TabLayout

/**
 * The category tabs of the favorites screen (kind 0, the only kind built): picking a tab makes
 * its category the selected one, tabs being in the same order as the fragment's categories, and
 * shows that category's favorites. Unselecting and reselecting change nothing.
 */
class CategoryTabSelectedListener(
    private val kind: Int,
    private val fragment: FavoritesFragment
) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab) {
        when (kind) {
            0 -> {
                // A position outside the categories keeps the current category.
                fragment.selectedCategory = fragment.categories.getOrElse(tab.position) { fragment.selectedCategory }
                fragment.refreshFavorites()
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) = Unit

    override fun onTabReselected(tab: TabLayout.Tab) = Unit
}
