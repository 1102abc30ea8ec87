package com.telsara.app.ui

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView

/**
 * The NavigationView kind of [DrawerListenerDispatcher]: Material's own drawer listener, which
 * starts and stops the back orchestrator and resets the drawer's corner size. It calls
 * package-private members of NavigationView (obfuscated names as they came), so it stays out of
 * the build; nothing in the app calls it.
 */
class DrawerListenerDispatcherLibraryParts(val nav: NavigationView) : DrawerLayout.DrawerListener {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
        // Events from any other drawer view are ignored.
        if (drawerView == nav) {
            val orchestrator = nav.K
            drawerView.post(androidx.activity.d_2(18, orchestrator))
        }
    }

    override fun onDrawerClosed(drawerView: View) {
        if (drawerView == nav) {
            val orchestrator = nav.K
            (orchestrator.q as n5.c_2?)?.c(orchestrator.s as View)
            // F is reset before g runs, so g runs only while F is nonzero.
            if (nav.G && nav.F != 0) {
                nav.F = 0
                nav.g(nav.getWidth(), nav.getHeight())
            }
        }
    }

    override fun onDrawerStateChanged(i: Int) {
    }
}
