package com.telsara.app.ui

import android.content.Context
import android.view.View

/** Kind 0 resets the subtitle color; any other kind sets a monospace subtitle font. */
class SubtitleStyleClickListener(val activity: VodPlayerActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // Edits are visible in memory right after apply(), so applySubtitleStyle reads the new
        // value.
        val prefs = activity.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        when (kind) {
            0 -> prefs.edit().putInt("vod_sub_color", -1).apply()
            else -> prefs.edit().putString("vod_sub_font_family", "monospace").apply()
        }
        // Focus returns to the clicked control.
        activity.applySubtitleStyle(); v.requestFocus() }
}
