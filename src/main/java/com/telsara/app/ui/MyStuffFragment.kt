/*
 * Hosts the tabbed pages in a ViewPager2 and, on TV devices, routes D-pad presses between the
 * tabs, the page content and the surrounding menus. MyStuffPagerAdapter supplies the pages, and
 * TabLayoutMediator labels the tabs from a fixed name array and installs key handling on each tab.
 * After layout, a posted step centers the tab strip when the tabs are narrower than the bar. The
 * opening tab comes from the fragment argument, with an intent flag as the fallback.
 */
package com.telsara.app.ui

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.telsara.app.MainActivity
import com.telsara.app.R

class MyStuffFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_my_stuff, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabLayout = view.findViewById<TabLayout>(R.id.tabs_my_stuff)
        val viewPager = view.findViewById<ViewPager2>(R.id.pager_my_stuff)

        // Android TV handling
        val ctx = requireContext()
        // Any failure while querying the UI mode counts as non-TV, so the TV-only fading and
        // tab-bar key handling below are skipped.
        val isTv = try {
            val uiModeManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
            uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        } catch (e: Exception) { false }

        viewPager.adapter = MyStuffPagerAdapter(this)
        // Keeps two pages on each side of the current one alive, so neighbouring pages are already
        // built when focus moves into them.
        viewPager.offscreenPageLimit = 2

        if (isTv) {
            // Fades pages by their distance from the center: position 0 gives alpha 1.0, 0.5 gives
            // 0.625 and ±1 gives 0.25.
            viewPager.setPageTransformer { page, position ->
                page.alpha = 0.25f + (1 - kotlin.math.abs(position)) * 0.75f
            }
            tabLayout.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Move focus back to the main grid
                        activity?.findViewById<View>(R.id.grid_menu)?.requestFocus()
                        return@setOnKeyListener true
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Finds the visible page by the tag "f" followed by the current position,
                        // e.g. "f1" on the second tab. If that fragment is not a
                        // RecommendationsFragment, the key is not consumed and the default focus
                        // search runs.
                        val currentFragment = childFragmentManager.findFragmentByTag("f${viewPager.currentItem}") as? RecommendationsFragment
                        if (currentFragment != null) {
                            val rv = currentFragment.view?.findViewById<RecyclerView>(R.id.recycler_view_recommendations)
                            rv?.requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                }
                // Returning false for every other key leaves normal focus movement to the system.
                false
            }
        }

        // Labels are indexed by pager position, so this order must match the page order of
        // MyStuffPagerAdapter and cover every page it reports.
        val tabNames = arrayOf("Continue Watching", "My List", "Downloads")
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabNames[position]
            
            // Centered Tab Traversal (DPAD)
            tab.view.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Up from a tab focuses the menu container inside the navigation drawer and
                    // tells MainActivity the menu has focus. The safe cast means any other host
                    // activity simply skips that call.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Move focus to left side menu or bring it into view
                        activity?.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view)?.findViewById<View>(R.id.container_menu_items)?.requestFocus()
                        (activity as? MainActivity)?.setMenuFocused(true)
                        return@setOnKeyListener true
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        val currentFragment = childFragmentManager.findFragmentByTag("f${viewPager.currentItem}") as? RecommendationsFragment
                        if (currentFragment != null) {
                            val rv = currentFragment.view?.findViewById<RecyclerView>(R.id.recycler_view_recommendations)
                            rv?.requestFocus()
                            return@setOnKeyListener true
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Center or Enter selects the tab through a click, and the attached
                        // mediator turns that selection into a page change.
                        tab.view.performClick()
                        return@setOnKeyListener true
                    }
                }
                false
            }
        }.attach()

        // Center the tabs horizontally when they don't fill the width
        tabLayout.post {
            // Assumes the tab strip is the TabLayout's first child and is a LinearLayout;
            // otherwise nothing is changed.
            val slidingTabStrip = tabLayout.getChildAt(0) as? android.widget.LinearLayout
            if (slidingTabStrip != null) {
                var totalWidth = 0
                for (i in 0 until slidingTabStrip.childCount) {
                    totalWidth += slidingTabStrip.getChildAt(i).width
                }
                // This runs in post so that widths are already measured. For example, four tabs
                // totalling 800 px in a 1920 px bar are centered, while tabs wider than the bar
                // keep their default placement.
                if (totalWidth < tabLayout.width) {
                    slidingTabStrip.gravity = android.view.Gravity.CENTER_HORIZONTAL
                    val params = slidingTabStrip.layoutParams as? android.widget.FrameLayout.LayoutParams
                    if (params != null) {
                        params.gravity = android.view.Gravity.CENTER_HORIZONTAL
                        slidingTabStrip.layoutParams = params
                    }
                }
            }
        }

        // Handle initial tab selection: offline mode defaults to "Downloads", the argument wins
        val defaultTab = if (activity?.intent?.getBooleanExtra("offline_mode", false) == true) 2 else 0
        // An arg_tab argument wins over the offline default. newInstance always writes it, so the
        // value 2 from offline_mode applies only to fragments created without that factory.
        val initialTab = arguments?.getInt("arg_tab", defaultTab) ?: defaultTab
        // Passing false skips the scroll animation, so the chosen tab shows at once.
        viewPager.setCurrentItem(initialTab, false)
    }

    companion object {
        /**
         * tab is a pager position in the same order as the tab names, e.g. 2 opens Downloads.
         */
        fun newInstance(tab: Int = 0) = MyStuffFragment().apply {
            arguments = Bundle().apply { putInt("arg_tab", tab) }
        }
    }
}
