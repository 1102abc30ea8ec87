package com.telsara.app.ui

import android.view.View
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * Switches an open VOD options panel to another tab in place: it holds the panel's tabs, lists,
 * adapter and shared tab cell, and invoking it with a tab rebuilds the options for that tab and
 * focuses its header (showQualityDialog calls it when the panel is already showing).
 */
@UnstableApi
class PlayerController(
    private val sourceTab: View?,
    private val subtitleTab: View?,
    private val qualityTab: View?,
    private val settingsTab: View?,
    private val optionsHeader: View?,
    private val settingsPanel: View?,
    private val subtitleSyncPanel: View?,
    private val subtitleOffsetLabel: TextView?,
    private val player: ExoPlayer,
    private val optionsList: RecyclerView,
    private val adapter: RecyclerView.Adapter<*>,
    private val activity: VodPlayerActivity,
    private val items: ArrayList<AbstractViewBase>,
    private val currentTab: Ref.ObjectRef<PanelTab>,
) {
    operator fun invoke(tab: PanelTab) {
        VodPlayerActivity.switchTab(
            currentTab, activity, sourceTab, subtitleTab, qualityTab, settingsTab, items, player,
            optionsHeader, optionsList, settingsPanel, subtitleSyncPanel, adapter, subtitleOffsetLabel, tab
        )
    }
}
