package com.telsara.app.ui

import android.view.KeyEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView

/** Drawer listener for a LocalPlayerActivity (kind 0) or a NavigationView (any other kind). */
class DrawerListenerDispatcher(val target: KeyEvent.Callback, val kind: Int) : DrawerLayout.DrawerListener {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
        // kind decides the cast: 0 needs a LocalPlayerActivity and anything else a NavigationView,
        // or the cast throws ClassCastException.
        when (kind) {
            0 -> {
                val act = target as LocalPlayerActivity
                // A negative index is skipped and never passed to scrollToPosition.
                if (act.selectedCategoryIndex >= 0) {
                    act.categoryListView.scrollToPosition(act.selectedCategoryIndex)
                }
                if (act.isTv) {
                    // On TV the work is posted, so it runs after this callback returns rather than
                    // inside it.
                    act.searchEditText?.post(LocalPlayerRunnable(act, 4))
                } else {
                    act.focusChannelList()
                }
            }
            else -> {
                val nav = target as NavigationView
                // Events from any other drawer view are ignored.
                if (drawerView == nav) {
                    val orchestrator = nav.K
                    drawerView.post(androidx.activity.d_2(18, orchestrator))
                }
            }
        }
    }

    override fun onDrawerClosed(drawerView: View) {
        when (kind) {
            0 -> {
                val act = target as LocalPlayerActivity
                act.clearSearch()
                act.hideKeyboard()
                act.playerView.requestFocus()
                act.hideSystemUI()
            }
            else -> {
                val nav = target as NavigationView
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
        }
    }

    override fun onDrawerStateChanged(i: Int) {
    }
}
