package com.telsara.app.ui

import android.view.KeyEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

/**
 * Drawer listener for a LocalPlayerActivity (kind 0). The NavigationView kind is Material's own
 * drawer listener; it stands in DrawerListenerDispatcherLibraryParts.kt, out of the build.
 */
class DrawerListenerDispatcher(val target: KeyEvent.Callback, val kind: Int) : DrawerLayout.DrawerListener {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
        // Kind 0 needs a LocalPlayerActivity, or the cast throws ClassCastException.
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
        }
    }

    override fun onDrawerStateChanged(i: Int) {
    }
}
