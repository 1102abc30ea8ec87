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
            // Passes the focus on to the holder's target view
            val holder = target as HeroViewHolder
            if (hasFocus) {
                holder.focusTarget.requestFocus()
            }
        } else if (type == 2) {
            WebViewInterstitialActivity.applyFocusStyle(target as TextView, v, hasFocus)
        } else if (type == 3) {
            val delegate = target as y5.c_2
            delegate.s(delegate.t())
        } else {
            val delegate = target as y5.h_2
            delegate.l = hasFocus
            delegate.p()
            // Losing focus additionally calls s(false) and clears m.
            if (!hasFocus) {
                delegate.s(false)
                delegate.m = false
            }
        }
    }
}
