package app.listeners

import android.view.MenuItem
import android.widget.Toast

import com.google.android.material.navigation.NavigationBarView
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.ui.CategoriesFragment
import com.telsara.app.ui.EventsFragment
import com.telsara.app.ui.MyStuffFragment
import com.telsara.app.ui.home.HomeFragment
import com.telsara.app.ui.movies.DiscoverHostFragment

/**
 * The bottom bar's item listener. true selects the tab; false leaves the selection as it was.
 */
class BottomNavMenuCallback(val activity: MainActivity) : NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // While suppressNavCallback is set, the tab is selected but no fragment is swapped.
        if (activity.suppressNavCallback) return true

        // Offline, no item is selected and no fragment is shown.
        if (activity.offlineMode) {
            Toast.makeText(activity, "This feature is unavailable in offline mode.", Toast.LENGTH_SHORT).show()
            return false
        }

        // Each tab is rebuilt only when the container holds a different fragment type, so tapping
        // the current tab keeps its fragment and state.
        val currentFragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

        when (item.itemId) {
            R.id.navigation_home -> {
                if (currentFragment !is HomeFragment) {
                    val title = activity.getString(R.string.app_name)
                    activity.setToolbarTitle(title)
                    activity.showFragment(HomeFragment(), false)
                }
                // Each known tab is selected, unlike the offline branch and unknown ids.
                return true
            }
            R.id.navigation_live -> {
                if (currentFragment !is CategoriesFragment) {
                    val title = activity.getString(R.string.title_categories)
                    activity.setToolbarTitle(title)
                    activity.showFragment(CategoriesFragment(), false)
                }
                return true
            }
            R.id.navigation_movies -> {
                if (currentFragment !is DiscoverHostFragment) {
                    val title = activity.getString(R.string.title_browse)
                    activity.setToolbarTitle(title)
                    activity.showFragment(DiscoverHostFragment.newInstance("1"), false)
                }
                return true
            }
            R.id.navigation_events -> {
                if (currentFragment !is EventsFragment) {
                    val title = activity.getString(R.string.title_events)
                    activity.setToolbarTitle(title)
                    activity.showFragment(EventsFragment(), false)
                }
                return true
            }
            R.id.navigation_library -> {
                if (currentFragment !is MyStuffFragment) {
                    val title = activity.getString(R.string.title_library)
                    activity.setToolbarTitle(title)
                    // Only the library tab passes true to showFragment here.
                    activity.showFragment(MyStuffFragment(), true)
                }
                return true
            }
        }
        // Ids not matched above are not selected and change no fragment.
        return false
    }
}
