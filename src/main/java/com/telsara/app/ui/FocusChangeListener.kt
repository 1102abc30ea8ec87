package com.telsara.app.ui

import android.view.View
import android.widget.TextView
import com.telsara.app.ui.home.HeroViewHolder
import com.telsara.app.util.WebViewInterstitialActivity

/**
 * type picks the branch, and target must have the matching class, or the cast throws
 * ClassCastException.
 */
class FocusChangeListener(private val type: Int, private val target: Any) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (type == 0) {
            // Remembers the player view as the last focused view
            val activity = target as VodPlayerActivity
            if (hasFocus) {
                activity.lastFocusedViewId = activity.playerView.id
            }
        } else if (type == 1) {
            // Passes the focus on to the holder's play button, the card's first focusable child
            val holder = target as HeroViewHolder
            if (hasFocus) {
                holder.btnHeroPlay.requestFocus()
            }
        } else if (type == 2) {
            WebViewInterstitialActivity.applyFocusStyle(target as TextView, v, hasFocus)
        }
        // Types 3 and above were Material's text-field end-icon delegates' focus listeners
        // (library code on package-private members); they stand in
        // FocusChangeListenerLibraryParts.kt, out of the build, and nothing in the app builds them.

    }
}
