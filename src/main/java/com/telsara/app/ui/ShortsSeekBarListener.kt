/*
 * Saves the same four subtitle settings from the shorts player's seek bars, but with different
 * mode numbers: 0 is size, 1 text opacity, 2 background, and any other mode position. The
 * preference keys match those of the settings screen, so both screens read and write the same
 * values. After saving, every branch calls applySubtitleStyle, so the change is applied to the
 * activity while the user drags.
 */
package com.telsara.app.ui

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import subtitles.SubtitlePrefs

class ShortsSeekBarListener(
    private val valueLabel: TextView?,
    private val activity: ShortsPlayerActivity,
    private val mode: Int,
) : android.widget.SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: android.widget.SeekBar, progress: Int, fromUser: Boolean) {
        when (mode) {
            0 -> {
                // For example, progress 30 gives 0.8, shown as "80%".
                val size = 0.5f + (progress / 100f)
                valueLabel?.text = "${(size * 100).toInt()}%"
                activity.applicationContext
                    .getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit().putFloat("vod_sub_size", size).apply()
                // apply() updates the in-memory preferences at once, so reads made after it see
                // the new value before the disk write finishes.
                activity.applySubtitleStyle()
            }
            1 -> {
                val textOpacity = progress / 100f
                valueLabel?.text = "${progress}%"
                activity.applicationContext
                    .getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit().putFloat("vod_sub_text_opacity", textOpacity).apply()
                activity.applySubtitleStyle()
            }
            2 -> {
                val bgOpacity = progress / 100f
                valueLabel?.text = "${progress}%"
                SubtitlePrefs.setBackgroundOpacity(activity, bgOpacity)
                // Background opacity above zero selects black, and zero selects transparent,
                // before the style is reapplied.
                if (progress > 0) {
                    SubtitlePrefs.setBackgroundColor(activity, Color.BLACK)
                } else {
                    SubtitlePrefs.setBackgroundColor(activity, Color.TRANSPARENT)
                }
                activity.applySubtitleStyle()
            }
            else -> {
                // The position offset is stored as the raw progress value.
                valueLabel?.text = "${progress}%"
                activity.applicationContext
                    .getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit().putInt("vod_sub_position_offset", progress).apply()
                activity.applySubtitleStyle()
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) {}
    override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {}
}
