package com.telsara.app.ui

import android.widget.Toast
import com.telsara.app.R

/**
 * caseId 0 reacts to a finished removal; any other value hides the skeleton and reloads.
 */
class FavoritesRemovalCoroutine(val caseId: Int, val fragment: FavoritesFragment) {
    suspend fun execute() {
        when (caseId) {
            0 -> {
                // Returns without refreshing if the fragment is no longer attached. The lists are
                // read again, so the removed item leaves the grid (refreshFavorites alone would
                // show the lists loaded before the removal).
                val context = fragment.context ?: return
                Toast.makeText(context, R.string.msg_item_removed, Toast.LENGTH_SHORT).show()
                fragment.loadFavorites()
            }
            else -> { fragment.skeletonLayout.hide(); fragment.loadFavorites() }
        }
    }
}
