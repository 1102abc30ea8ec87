/*
 * Turns a case index into one navigation step from home, run when invoked as a no-argument
 * function. Every case looks up the fragment's activity as MainActivity and does nothing when it
 * is absent or of another type. Cases 1 to 5 push a fragment through showFragment with true, while
 * case 0 and the default switch the bottom navigation to the live tab.
 */
package com.telsara.app.ui.home

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.ui.CategoriesFragment
import com.telsara.app.ui.FavoritesFragment
import com.telsara.app.ui.MyStuffFragment
import com.telsara.app.ui.PremiumFragment

class HomeNavigationAction(private val fragment: HomeFragment, private val caseIndex: Int) :
        () -> Unit {
    override fun invoke(): Unit {
        when (caseIndex) {
                0 -> {
                    val activity = fragment.activity as? MainActivity
                    // Selecting the live item makes let return Unit, so the elvis fallback to
                    // CategoriesFragment runs only when no nav_view is found.
                    activity?.findViewById<BottomNavigationView>(R.id.nav_view)?.let {
                        it.selectedItemId = R.id.navigation_live
                    }
                            ?: (activity?.showFragment(CategoriesFragment(), true))
                }
                1 -> {
                    val f = PremiumFragment()
                    (fragment.activity as? MainActivity)?.showFragment(f, true)
                }
                2 -> {
                    // Cases 2 and 4 build the same screen.
                    val f = MyStuffFragment.newInstance(0)
                    (fragment.activity as? MainActivity)?.showFragment(f, true)
                }
                3 -> {
                    (fragment.activity as? MainActivity)?.let {
                        // The toolbar title is set before the favorites fragment is shown.
                        it.setToolbarTitle(fragment.getString(R.string.title_my_list))
                        it.showFragment(FavoritesFragment(), true)
                    }
                }
                4 -> {
                    val f = MyStuffFragment.newInstance(0)
                    (fragment.activity as? MainActivity)?.showFragment(f, true)
                }
                5 -> {
                    (fragment.activity as? MainActivity)?.let {
                        it.setToolbarTitle(fragment.getString(R.string.title_my_list))
                        it.showFragment(FavoritesFragment(), true)
                    }
                }
                else -> {
                    val activity = fragment.activity as? MainActivity
                    // This is the same fallback as case 0, so categories open only without
                    // nav_view.
                    activity?.findViewById<BottomNavigationView>(R.id.nav_view)?.let {
                        it.selectedItemId = R.id.navigation_live
                    }
                            ?: (activity?.showFragment(CategoriesFragment(), true))
                }
            }
    }

}
