package com.telsara.app.ui

import android.content.Context
import androidx.media3.ui.AspectRatioFrameLayout

/**
 * Player settings kept across sessions in the app's "telsara_prefs" file: the resize mode the
 * aspect-ratio button cycles through.
 */
object PlayerPrefs {
    private const val PREFS_NAME = "telsara_prefs"
    private const val KEY_RESIZE_MODE = "player_resize_mode"

    @JvmStatic
    fun resizeMode(context: Context): Int =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_RESIZE_MODE, AspectRatioFrameLayout.RESIZE_MODE_FIT)

    @JvmStatic
    fun setResizeMode(context: Context, mode: Int) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_RESIZE_MODE, mode).apply()
    }
}
