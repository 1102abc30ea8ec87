/*
 * Handles clicks on the tab buttons of the VOD player's track panel. option picks a PanelTab: 0 is
 * SOURCE, 1 SUBTITLE, 2 QUALITY, and any other value SETTINGS. The tab is written into the shared
 * ObjectRef, and then VodPlayerActivity.buildTrackMenu runs with the same captured list, player,
 * views, activity and adapter. Every branch passes identical arguments and differs only in the tab
 * it stores first.
 */
package com.telsara.app.ui

import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class VodSourceClickListener(
    private val sourceHolder: Ref.ObjectRef<PanelTab>,
    private val sourceList: ArrayList<Any>,
    private val player: ExoPlayer,
    private val view: View,
    private val view1: View,
    private val view2: View,
    private val view3: View,
    private val recyclerView: RecyclerView,
    private val view5: View,
    private val activity: VodPlayerActivity,
    private val callback: QualityOptionAdapter2,
    private val option: Int,
) : View.OnClickListener {

    override fun onClick(clicked: View) {
        when (option) {
            0 -> {
                // The holder itself goes to buildTrackMenu, so it receives the tab set here.
                sourceHolder.element = PanelTab.SOURCE
                VodPlayerActivity.buildTrackMenu(sourceList, player, view, sourceHolder, view1, view2, view3, recyclerView, view5, activity, callback)
            }
            1 -> {
                sourceHolder.element = PanelTab.SUBTITLE
                VodPlayerActivity.buildTrackMenu(sourceList, player, view, sourceHolder, view1, view2, view3, recyclerView, view5, activity, callback)
            }
            2 -> {
                sourceHolder.element = PanelTab.QUALITY
                VodPlayerActivity.buildTrackMenu(sourceList, player, view, sourceHolder, view1, view2, view3, recyclerView, view5, activity, callback)
            }
            else -> {
                sourceHolder.element = PanelTab.SETTINGS
                VodPlayerActivity.buildTrackMenu(sourceList, player, view, sourceHolder, view1, view2, view3, recyclerView, view5, activity, callback)
            }
        }
    }
}
