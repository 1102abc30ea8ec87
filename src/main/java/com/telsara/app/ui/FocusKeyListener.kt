package com.telsara.app.ui

import androidx.recyclerview.widget.GridLayoutManager
import com.telsara.app.R

/**
 * D-pad key listener for the favorites screen; [mode] selects the view it serves.
 * An UP press moves focus out to the tabs.
 */
class FocusKeyListener(
    private val fragment: FavoritesFragment,
    private val mode: Int,
) : android.view.View.OnKeyListener {
    override fun onKey(v: android.view.View, keyCode: Int, event: android.view.KeyEvent): Boolean {
        // Only the ACTION_DOWN of DPAD_UP can be consumed. Returning false leaves every other key
        // to default handling.
        return when (mode) {
            0 -> {
                // UP moves focus to the My Stuff tab
                if (event.action == android.view.KeyEvent.ACTION_DOWN && keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                    val tab = fragment.activity?.findViewById<android.view.View>(R.id.tabs_my_stuff)
                    if (tab != null) { tab.requestFocus(); true } else false
                } else false
            }
            else -> {
                // rvFavorites UP key
                if (event.action == android.view.KeyEvent.ACTION_DOWN && keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                    val rv = fragment.rvFavorites
                    val gridLm = rv.layoutManager as? GridLayoutManager
                    // Focus leaves the list only from its top row or when it is empty
                    val focused = rv.focusedChild
                    val focusPos = if (focused != null) rv.getChildAdapterPosition(focused) else -1
                    // The row of the focused item decides, not the scroll position.
                    val focusRow = if (gridLm != null && focusPos >= 0) gridLm.spanSizeLookup.getSpanGroupIndex(focusPos, gridLm.spanCount) else 0
                    val isInTopRow = focusRow <= 0 || fragment.rvFavorites.childCount == 0
                    if (isInTopRow) {
                        val viewToFocus = fragment.view?.findViewById<android.view.View>(R.id.tabs_categories)
                        if (viewToFocus != null && viewToFocus.visibility == android.view.View.VISIBLE) {
                            viewToFocus.requestFocus()
                        } else {
                            // Fall back to the My Stuff tab when the category tabs are hidden
                            val tab = fragment.activity?.findViewById<android.view.View>(R.id.tabs_my_stuff)
                            if (tab != null) { tab.requestFocus() } else return false
                        }
                        // UP is consumed once focus moves, and false is returned only when neither
                        // tab is found.
                        true
                    } else false
                } else false
            }
        }
    }
}
