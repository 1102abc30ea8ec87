/*
 * Feeds a ViewPager2 with one browse page per tab, each page built from that tab's name and data.
 */
package app.vod

import androidx.fragment.app.Fragment
import com.telsara.app.providers.MainPageData
import com.telsara.app.ui.VodBrowseFragment
import com.telsara.app.ui.movies.DiscoverHostFragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Pager adapter providing a [VodBrowseFragment] page for each
 * [com.telsara.app.providers.MainPageData] tab.
 */
class DiscoverPagerAdapter(
    fragment: DiscoverHostFragment,
    private val tabs: List<MainPageData>,
) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = tabs.size

    /**
     * Pages are created on demand by position, which must be below tabs.size or the list lookup
     * throws.
     */
    override fun createFragment(position: Int): Fragment {
        val entry = tabs[position]
        return VodBrowseFragment.newInstance(entry.name, entry.data)
    }
}
