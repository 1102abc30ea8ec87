package com.telsara.app.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * The kind of device the app runs on: a television (leanback UI mode), a tablet (smallest width of
 * 600dp or more) or a phone. Screens pick their grid spans and sheet sizes from it.
 */
enum class FormFactor {
    TV,
    TABLET,
    PHONE;

    fun isTablet(): Boolean = this == TABLET

    companion object {
        @JvmStatic
        fun of(context: Context): FormFactor {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            return when {
                uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION -> TV
                context.resources.configuration.smallestScreenWidthDp >= 600 -> TABLET
                else -> PHONE
            }
        }
    }
}
