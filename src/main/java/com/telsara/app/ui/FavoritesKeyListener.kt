package com.telsara.app.ui

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import com.telsara.app.R

/**
 * D-pad handling of the favorites screen on TV. Kind 0 sits on the category tabs: down moves
 * focus into the grid. Kind 1 sits on the grid: up from its top row, where the grid has nothing
 * further up to focus, moves focus back to the tabs. Only key-down is handled, and a key is
 * consumed only when focus actually moved; anything else is left to the default handling.
 */
class FavoritesKeyListener(
    private val fragment: FavoritesFragment,
    private val kind: Int
) : View.OnKeyListener {

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (kind) {
            0 -> keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fragment.rvFavorites.requestFocus()
            else -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP) return false
                val grid = fragment.rvFavorites
                val focused = grid.findFocus() ?: return false
                // Something above inside the grid: the grid moves focus there itself.
                if (FocusFinder.getInstance().findNextFocus(grid, focused, View.FOCUS_UP) != null) return false
                fragment.view?.findViewById<View>(R.id.tabs_categories)?.requestFocus() ?: false
            }
        }
    }
}
