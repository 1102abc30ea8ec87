/*
 * Routes clicks on MainActivity's toolbar and drawer controls, with mode choosing the action. The
 * actions are: open the start drawer, show search or settings, toggle or close the end drawer, or
 * open the premium screen. Each fragment switch sets the toolbar title first and then shows the
 * fragment.
 */
package app.listeners2

import android.view.View
import androidx.core.view.GravityCompat
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.ui.PremiumFragment
import com.telsara.app.ui.SearchFragment
import com.telsara.app.ui.SettingsFragment

class MainDrawerClickListener(
    private val activity: MainActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                activity.drawerLayout.openDrawer(GravityCompat.START)
            }
            1 -> {
                activity.setToolbarTitle(activity.getString(R.string.action_search))
                // Search opens with an empty query.
                activity.showFragment(SearchFragment.newInstance(""), false)
            }
            2 -> {
                activity.setToolbarTitle(activity.getString(R.string.title_settings))
                activity.showFragment(SettingsFragment(), true)
            }
            3 -> {
                // Mode 3 toggles, so one control both opens and closes the end drawer, while mode
                // 4 only closes it.
                if (activity.drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    activity.drawerLayout.closeDrawer(GravityCompat.END)
                } else {
                    activity.drawerLayout.openDrawer(GravityCompat.END)
                }
            }
            4 -> {
                activity.drawerLayout.closeDrawer(GravityCompat.END)
            }
            else -> {
                // Only the premium path closes the start drawer before switching screens; search
                // and settings leave both drawers as they are.
                activity.drawerLayout.closeDrawer(GravityCompat.START)
                activity.setToolbarTitle(activity.getString(R.string.nav_premium))
                activity.showFragment(PremiumFragment(), true)
            }
        }
    }
}
