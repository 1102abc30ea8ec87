package com.telsara.app.providers

import android.content.Context

/**
 * Does nothing with the given context, so it may be called any number of times.
 */
object StarPopupHelper {
    fun showStarPopupIfNeeded(context: Context) {
        // No popup is shown.
    }
}
