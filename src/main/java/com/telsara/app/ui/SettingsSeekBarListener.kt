/*
 * Saves subtitle settings from seek bars on the settings screen, with one listener per bar and
 * mode choosing the setting. Modes 0, 2 and the default write straight to the "telsara_prefs"
 * file, while mode 1 goes through SubtitlePrefs. Every progress change, whether or not it came
 * from the user, updates the optional label and persists the value at once with apply.
 */
package com.telsara.app.ui

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import subtitles.SubtitlePrefs

class SettingsSeekBarListener(
    private val valueLabel: TextView?,
    private val fragment: SettingsFragment,
    private val mode: Int,
) : android.widget.SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: android.widget.SeekBar, progress: Int, fromUser: Boolean) {
        when (mode) {
            0 -> {
                // If the bar's maximum is 100, progress maps to 0.0–1.0, e.g. 65 gives 0.65.
                val opacity = progress / 100f
                valueLabel?.text = "${progress}%"
                fragment.requireContext().applicationContext
                    .getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit().putFloat("vod_sub_text_opacity", opacity).apply()
            }
            1 -> {
                val bgOpacity = progress / 100f
                valueLabel?.text = "${progress}%"
                SubtitlePrefs.setBackgroundOpacity(fragment.requireContext(), bgOpacity)
                // Any background opacity above zero pairs with a black background, and zero pairs
                // with transparent.
                if (progress > 0) {
                    SubtitlePrefs.setBackgroundColor(fragment.requireContext(), Color.BLACK)
                } else {
                    SubtitlePrefs.setBackgroundColor(fragment.requireContext(), Color.TRANSPARENT)
                }
            }
            2 -> {
                // The offset is stored as the raw progress, while the label shows that same number
                // as a percent.
                val position = progress
                valueLabel?.text = "${progress}%"
                fragment.requireContext().applicationContext
                    .getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit().putInt("vod_sub_position_offset", position).apply()
            }
            else -> {
                // Size is 0.5 plus progress/100, so 0 gives 0.5, 50 gives 1.0 ("100%") and 75
                // gives 1.25 ("125%").
                val size = 0.5f + (progress / 100f)
                valueLabel?.text = "${(size * 100).toInt()}%"
                fragment.requireContext().applicationContext
                    .getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
                    .edit().putFloat("vod_sub_size", size).apply()
            }
        }
    }

    /**
     * Touch start and stop are ignored; values are saved during the drag.
     */
    override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) {}
    override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {}
}
