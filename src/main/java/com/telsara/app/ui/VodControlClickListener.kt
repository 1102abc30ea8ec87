/*
 * Forwards a click from one of the VOD player's panel buttons to VodPlayerActivity.switchTab,
 * passing the captured views, player, adapter and state holder along with a PanelTab. Actions 0, 1
 * and 2 pick SOURCE, SUBTITLE and QUALITY, and any other value picks SETTINGS, so one class serves
 * all four buttons. Every listener built with the same stateRef passes that one shared holder to
 * switchTab.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class VodControlClickListener(
    private val stateRef: Ref.ObjectRef<PanelTab>,
    private val activity: VodPlayerActivity,
    private val sourceButton: View,
    private val subtitleButton: View,
    private val qualityButton: View,
    private val settingsButton: View,
    private val trackList: ArrayList<AbstractViewBase>,
    private val player: ExoPlayer,
    private val controlsView: View,
    private val recyclerView: RecyclerView,
    private val overlayView: View,
    private val panelView: View,
    private val viewModel: RecyclerView.Adapter<*>,
    private val titleText: TextView,
    private val action: Int
) : View.OnClickListener {
    /**
     * The clicked view v is not used; only action chooses the tab, and every call passes the same
     * arguments in the same order.
     */
    override fun onClick(v: View?) {
        when (action) {
            0 -> VodPlayerActivity.switchTab(
                stateRef, activity, sourceButton, subtitleButton, qualityButton, settingsButton,
                trackList, player, controlsView, recyclerView, overlayView, panelView,
                viewModel, titleText, PanelTab.SOURCE
            )
            1 -> VodPlayerActivity.switchTab(
                stateRef, activity, sourceButton, subtitleButton, qualityButton, settingsButton,
                trackList, player, controlsView, recyclerView, overlayView, panelView,
                viewModel, titleText, PanelTab.SUBTITLE
            )
            2 -> VodPlayerActivity.switchTab(
                stateRef, activity, sourceButton, subtitleButton, qualityButton, settingsButton,
                trackList, player, controlsView, recyclerView, overlayView, panelView,
                viewModel, titleText, PanelTab.QUALITY
            )
            else -> VodPlayerActivity.switchTab(
                stateRef, activity, sourceButton, subtitleButton, qualityButton, settingsButton,
                trackList, player, controlsView, recyclerView, overlayView, panelView,
                viewModel, titleText, PanelTab.SETTINGS
            )
        }
    }
}
