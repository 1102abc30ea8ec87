/*
 * Gives each grid position its width in columns: full-width rows take spanSize and all others take
 * one. For type 0 it counts the header rows ahead of the movie list and maps later positions into
 * the movies adapter. Any other type asks the category fragment's movies adapter directly.
 */
package com.telsara.app.ui

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.telsara.app.ui.movies.VodCategoryFragment

class VodSpanSizeLookup(private val spanSize: Int, private val type: Int, private val fragment: Fragment) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return when(type) {
            0 -> {
                val browseFragment = fragment as VodBrowseFragment
                val heroCount = browseFragment.heroAdapter.itemCount
                // A chip row exists only while its adapter has items.
                val chipsCount = if (browseFragment.chipsAdapter.hasItems) 1 else 0
                val sortHeaderCount = if (browseFragment.sortHeaderAdapter.hasItems) 1 else 0
                // Header rows (hero, chips, sort header) span the full width
                if (position < heroCount + chipsCount + sortHeaderCount) {
                    spanSize
                } else {
                    val p = position - heroCount - chipsCount - sortHeaderCount
                    // With 2 hero items, chips and a sort header, the offset is 4, so position 9
                    // checks movie 5. View type 2 rows span the full width.
                    if (p >= 0 && p < browseFragment.moviesAdapter.itemCount && browseFragment.moviesAdapter.getItemViewType(p) == 2) spanSize else 1
                }
            }
            else -> if ((fragment as VodCategoryFragment).moviesAdapter.getItemViewType(position) == 2) spanSize else 1
        }
    }
}
