package com.telsara.app.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * The kind of screen the app runs on, which sets grid column counts and dialog shapes: a
 * television (UI mode type television), a tablet (smallest width of 600 dp or more, as the
 * downloads drawer measures it) or a phone.
 */
enum class FormFactor {
    TV,
    TABLET,
    PHONE;

    /** A tablet; the download sheets size themselves wider on one. */
    fun isTablet(): Boolean = this == TABLET

    /** Anything but a phone. */
    fun isLargeScreen(): Boolean = this != PHONE

    companion object {
        fun of(context: Context): FormFactor {
            // Any failure reading the UI mode is treated as not a TV, as the screens do.
            val isTv = try {
                val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            } catch (e: Exception) {
                false
            }
            return when {
                isTv -> TV
                context.resources.configuration.smallestScreenWidthDp >= 600 -> TABLET
                else -> PHONE
            }
        }
    }
}
