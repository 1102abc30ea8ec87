/*
 * Routes drawer selections to MainActivity's screens. Fixed ids set the toolbar title and swap the
 * fragment through showFragment; those shared with the bottom bar also move its selection outside
 * TV mode. One id opens an external link instead. Any other id is looked up in the category list
 * passed to the constructor, opening either nested categories or a channel list. Offline mode
 * blocks every item but settings, and every handled selection closes the drawer.
 */
package app.listeners

import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.widget.Toast

import androidx.core.view.GravityCompat

import com.google.android.material.navigation.NavigationView
import app.channels.ConfigManager
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.model.Category
import com.telsara.app.ui.CategoriesFragment
import com.telsara.app.ui.ChannelsFragment
import com.telsara.app.ui.EventsFragment
import com.telsara.app.ui.MyStuffFragment
import com.telsara.app.ui.PremiumFragment
import com.telsara.app.ui.SettingsFragment
import com.telsara.app.ui.home.HomeFragment
import com.telsara.app.ui.movies.DiscoverHostFragment

/**
 * The drawer's item listener: MainActivity.populateNavMenu sets it with the activity and the
 * category list the drawer was built from.
 */
class NavigationMenuCallback(
    private val activity: MainActivity,
    private val items: List<Any>?
) : NavigationView.OnNavigationItemSelectedListener {
    /**
     * Returns true on every path that finishes, so NavigationView marks the tapped item as
     * selected even offline, on the link item, or when no category matches.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The cast is unchecked, so a list holding other types fails only when find reads an
        // element's id.
        @Suppress("UNCHECKED_CAST")
        val currentCategories = items as List<Category>?

        val id = item.itemId

        // The settings item (20006) stays reachable in offline mode
        if (activity.offlineMode && id != 20006) {
            Toast.makeText(activity, "This feature is unavailable in offline mode.", Toast.LENGTH_SHORT).show()
            // The drawer is closed here because this early return skips the close at the end.
            activity.drawerLayout.closeDrawer(GravityCompat.START)
            return true
        }

        when {
            id == R.id.navigation_home -> {
                val title = activity.getString(R.string.app_name)
                activity.setToolbarTitle(title)
                activity.showFragment(HomeFragment(), false)
                // Keeps the bottom bar's selection in step with the drawer; skipped while isTvMode
                // is set.
                if (!activity.isTvMode) {
                    activity.bottomNav.setSelectedItemId(R.id.navigation_home)
                }
            }
            id == R.id.navigation_live -> {
                val title = activity.getString(R.string.title_categories)
                activity.setToolbarTitle(title)
                activity.showFragment(CategoriesFragment(), false)
                if (!activity.isTvMode) {
                    activity.bottomNav.setSelectedItemId(R.id.navigation_live)
                }
            }
            id == R.id.navigation_movies -> {
                val title = activity.getString(R.string.title_browse)
                activity.setToolbarTitle(title)
                activity.showFragment(DiscoverHostFragment.newInstance("1"), false)
                if (!activity.isTvMode) {
                    activity.bottomNav.setSelectedItemId(R.id.navigation_movies)
                }
            }
            // This id and the next two open DiscoverHostFragment with other arguments and have no
            // bottom-bar tab, so the bottom bar's selection is left as it was.
            id == 20001 -> {
                val title = activity.getString(R.string.title_tv_shows)
                activity.setToolbarTitle(title)
                activity.showFragment(DiscoverHostFragment.newInstance("2"), false)
            }
            id == 20002 -> {
                val title = activity.getString(R.string.title_anime)
                activity.setToolbarTitle(title)
                activity.showFragment(DiscoverHostFragment.newInstance("1006"), false)
            }
            id == 20008 -> {
                val title = activity.getString(R.string.title_shorts)
                activity.setToolbarTitle(title)
                activity.showFragment(DiscoverHostFragment.newInstance("1|7"), false)
            }
            id == R.id.navigation_events -> {
                val title = activity.getString(R.string.title_events)
                activity.setToolbarTitle(title)
                activity.showFragment(EventsFragment(), false)
                if (!activity.isTvMode) {
                    activity.bottomNav.setSelectedItemId(R.id.navigation_events)
                }
            }
            // Shows the same fragment type and flag as the bottom bar's library tab, but does not
            // move the bottom bar's selection.
            id == 20005 -> {
                val title = activity.getString(R.string.title_my_stuff)
                activity.setToolbarTitle(title)
                activity.showFragment(MyStuffFragment(), true)
            }
            // Opens an external link instead of a fragment, leaving the toolbar and current screen
            // unchanged; a null or empty ConfigManager.telegramUrl falls back to the built-in
            // address.
            id == 10000 -> {
                try {
                    val configTelegramUrl = ConfigManager.telegramUrl
                    val finalTelegramUrl = configTelegramUrl.orEmpty().ifEmpty {
                        "https://t.me/examplechannel"
                    }
                    val telegramIntent = Intent(Intent.ACTION_VIEW, Uri.parse(finalTelegramUrl))
                    activity.startActivity(telegramIntent)
                } catch (e: Exception) {
                    // A failure to parse or start the view intent, such as no installed app
                    // handling it, ends here; the drawer still closes below.
                    Toast.makeText(activity, "Could not open Telegram link", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            id == 20006 -> {
                val title = activity.getString(R.string.title_settings)
                activity.setToolbarTitle(title)
                activity.showFragment(SettingsFragment(), true)
            }
            id == 20007 -> {
                val title = activity.getString(R.string.nav_premium)
                activity.setToolbarTitle(title)
                activity.showFragment(PremiumFragment(), true)
            }
            else -> {
                // A category whose id equals a fixed id is never reached, since those branches
                // match first; the list must be non-null once such an id arrives, and an id with
                // no matching category shows nothing.
                val selectedCategory = currentCategories!!.find { it.id == id }
                if (selectedCategory != null) {
                    // While pendingFlag is set, every category opens its channel list, whatever
                    // its childCount.
                    if (activity.pendingFlag) {
                        activity.showFragment(
                            ChannelsFragment.newInstance(
                                selectedCategory.id,
                                selectedCategory.name
                            ),
                            false
                        )
                    } else if (selectedCategory.childCount > 0) {
                        // A category with childCount 3 opens a nested category list, while
                        // childCount 0 falls to the channel list below; no toolbar title is set in
                        // these branches.
                        activity.showFragment(
                            CategoriesFragment.newInstance(
                                selectedCategory.id,
                                selectedCategory.name,
                                selectedCategory.icon
                            ),
                            false
                        )
                    } else {
                        activity.showFragment(
                            ChannelsFragment.newInstance(
                                selectedCategory.id,
                                selectedCategory.name
                            ),
                            false
                        )
                    }
                }
            }
        }
        // Reached by every branch above, including the link item and unmatched categories.
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }
}
