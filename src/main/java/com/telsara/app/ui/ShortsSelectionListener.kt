/*
 * Turns a click on one of the settings panel's tab buttons into a PanelTab, chosen by
 * [actionType], and writes it into the shared [tab] holder. It then calls
 * ShortsPlayerActivity.showSettingsTab with that holder, the player, the panel views, the track
 * list and the adapter. Each button has its own listener, but a holder shared between them keeps
 * the tab of the last click.
 */
package com.telsara.app.ui

import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * Click handler for the tab buttons of the settings panel: stores the tab bound to
 * this button in [tab] and redraws the panel for it.
 */
class ShortsSelectionListener(
    val tab: Ref.ObjectRef<PanelTab>,
    val items: ArrayList<AbstractViewBase>,
    val player: ExoPlayer,
    val unifiedView: View,
    val hdrView: View,
    val aspectView: View,
    val radioView: View,
    val recyclerTracks: RecyclerView,
    val customQualityView: View,
    val activity: ShortsPlayerActivity,
    val settingsAdapter: SettingsAdapter,
    val actionType: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // 0 gives SOURCE, 1 gives SUBTITLE, 2 gives QUALITY, and any other value gives SETTINGS.
        // In every branch the holder is set before the call, so showSettingsTab gets a holder that
        // already holds the new tab.
        when (actionType) {
            0 -> {
                tab.element = PanelTab.SOURCE
                ShortsPlayerActivity.showSettingsTab(
                    items, player, unifiedView, tab, hdrView, aspectView,
                    radioView, recyclerTracks, customQualityView, activity, settingsAdapter,
                )
            }
            1 -> {
                tab.element = PanelTab.SUBTITLE
                ShortsPlayerActivity.showSettingsTab(
                    items, player, unifiedView, tab, hdrView, aspectView,
                    radioView, recyclerTracks, customQualityView, activity, settingsAdapter,
                )
            }
            2 -> {
                tab.element = PanelTab.QUALITY
                ShortsPlayerActivity.showSettingsTab(
                    items, player, unifiedView, tab, hdrView, aspectView,
                    radioView, recyclerTracks, customQualityView, activity, settingsAdapter,
                )
            }
            else -> {
                tab.element = PanelTab.SETTINGS
                ShortsPlayerActivity.showSettingsTab(
                    items, player, unifiedView, tab, hdrView, aspectView,
                    radioView, recyclerTracks, customQualityView, activity, settingsAdapter,
                )
            }
        }
    }
}
