/*
 * One SeekBar listener serves four subtitle settings chosen by mode: 0 for size, 1 for text
 * opacity, 2 for background opacity, and any other value for position offset. Each progress change
 * updates the label, stores the value and calls applySubtitleStyle. fromUser is ignored, so
 * changes made in code also store and apply a value.
 */
package com.telsara.app.ui

import android.widget.SeekBar
import android.widget.TextView
import subtitles.SubtitlePrefs

class SubtitleSeekListener(
    val label: TextView?,
    val activity: VodPlayerActivity,
    val mode: Int
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (mode) {
            0 -> {
                // Scale starts at 0.5: progress 0 gives 0.5 (shown as 50%), 50 gives 1.0 and 150
                // gives 2.0.
                val scale = 0.5f + progress / 100f
                label?.text = "${(scale * 100).toInt()}%"
                // apply updates the in-memory preferences at once, so the applySubtitleStyle call
                // right after it already sees the new value.
                activity.applicationContext.getSharedPreferences("telsara_prefs", 0).edit().putFloat("vod_sub_size", scale).apply()
                activity.applySubtitleStyle()
            }
            1 -> {
                // For example, progress 75 stores 0.75.
                val textOp = progress / 100f

                label?.text = "$progress%"
                
                // Save and apply just text opacity
                activity.applicationContext.getSharedPreferences("telsara_prefs", 0).edit()
                    .putFloat("vod_sub_text_opacity", textOp)
                    .apply()
                activity.applySubtitleStyle()
            }
            2 -> {
                // Background opacity
                val bgOp = progress / 100f
                label?.text = "$progress%"
                
                SubtitlePrefs.setBackgroundOpacity(activity, bgOp)
                
                // Black background while visible, transparent at zero
                if (progress > 0) {
                    SubtitlePrefs.setBackgroundColor(activity, 0xFF000000.toInt())
                } else {
                    SubtitlePrefs.setBackgroundColor(activity, 0x00000000)
                }
                
                activity.applySubtitleStyle()
            }
            else -> {
                label?.text = "$progress%"
                // The raw progress is stored as an int; the label adds a % sign only for display.
                activity.applicationContext.getSharedPreferences("telsara_prefs", 0).edit().putInt("vod_sub_position_offset", progress).apply()
                activity.applySubtitleStyle()
            }
        }
    }
    /**
     * Both touch callbacks do nothing, because values are saved on every progress change.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
