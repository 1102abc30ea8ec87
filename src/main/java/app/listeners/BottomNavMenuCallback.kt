package app.listeners

import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.view.menu.MenuBuilder

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.ui.CategoriesFragment
import com.telsara.app.ui.EventsFragment
import com.telsara.app.ui.MyStuffFragment
import com.telsara.app.ui.home.HomeFragment
import com.telsara.app.ui.movies.DiscoverHostFragment
import main.BottomNavSelectionListener

class BottomNavMenuCallback(val bottomNav: BottomNavigationView) : MenuBuilder.Callback {
    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        // With no listener attached, false is returned and nothing is handled.
        val activity = ((bottomNav.t
            ?: return false) as BottomNavSelectionListener).activity
        // While suppressNavCallback is set, no fragment is swapped.
        if (activity.suppressNavCallback) return false

        // Offline, every item returns true and no fragment is shown.
        if (activity.offlineMode) {
            Toast.makeText(activity, "This feature is unavailable in offline mode.", Toast.LENGTH_SHORT).show()
            return true
        }

        // Each tab is rebuilt only when the container holds a different fragment type, so tapping
        // the current tab keeps its fragment and state.
        val currentFragment = activity.supportFragmentManager.B(R.id.fragment_container)

        when (item.itemId) {
            R.id.navigation_home -> {
                if (currentFragment !is HomeFragment) {
                    val title = activity.getString(R.string.app_name)
                    activity.setToolbarTitle(title)
                    activity.showFragment(HomeFragment(), false)
                }
                // Each known tab returns false, unlike the offline branch and unknown ids, which
                // return true.
                return false
            }
            R.id.navigation_live -> {
                if (currentFragment !is CategoriesFragment) {
                    val title = activity.getString(R.string.title_categories)
                    activity.setToolbarTitle(title)
                    activity.showFragment(CategoriesFragment(), false)
                }
                return false
            }
            R.id.navigation_movies -> {
                if (currentFragment !is DiscoverHostFragment) {
                    val title = activity.getString(R.string.title_browse)
                    activity.setToolbarTitle(title)
                    activity.showFragment(DiscoverHostFragment.newInstance("1"), false)
                }
                return false
            }
            R.id.navigation_events -> {
                if (currentFragment !is EventsFragment) {
                    val title = activity.getString(R.string.title_events)
                    activity.setToolbarTitle(title)
                    activity.showFragment(EventsFragment(), false)
                }
                return false
            }
            R.id.navigation_library -> {
                if (currentFragment !is MyStuffFragment) {
                    val title = activity.getString(R.string.title_library)
                    activity.setToolbarTitle(title)
                    // Only the library tab passes true to showFragment here.
                    activity.showFragment(MyStuffFragment(), true)
                }
                return false
            }
        }
        // Ids not matched above return true without changing the fragment.
        return true
    }

    override fun onMenuModeChange(menu: MenuBuilder) {}
}
