/*
 * Switches the options panel when one of its tab views gains focus, mapping the view id to a
 * PanelTab. The chosen tab is stored both in the shared reference and on the activity. The panel
 * is then rebuilt through refreshOptionsPanel with all the views, player and adapter this listener
 * holds.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import kotlin.jvm.internal.Ref

internal class TabFocusListener(
    private val anchorView: View,
    private val subtitlesView: View,
    private val qualityView: View,
    private val settingsView: View,
    private val sourceView: View,
    private val controlsView: View,
    private val progressView: View,
    private val statusText: TextView,
    private val player: ExoPlayer,
    private val recycler: RecyclerView,
    private val controlsHolder: RecyclerView.Adapter<*>,
    private val activity: VodPlayerActivity,
    private val items: ArrayList<AbstractViewBase>,
    private val currentTabRef: Ref.ObjectRef<PanelTab>,
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val tab = when {
            // Losing focus gives null. Focus on an unknown view gives the current tab. Neither
            // case changes anything.
            !hasFocus -> null
            v.id == R.id.tab_subtitles -> PanelTab.SUBTITLE
            v.id == R.id.tab_quality -> PanelTab.QUALITY
            v.id == R.id.tab_subtitle_style -> PanelTab.SETTINGS
            v.id == R.id.tab_audio -> PanelTab.SOURCE
            else -> currentTabRef.element
        }
        // Skipping an unchanged tab avoids rebuilding the panel when focus returns to the active
        // tab.
        if (tab != null && tab != currentTabRef.element) {
            currentTabRef.element = tab
            activity.currentTab = tab
            VodPlayerActivity.refreshOptionsPanel(items, player, anchorView, currentTabRef, subtitlesView, qualityView, settingsView, sourceView, recycler, controlsView, progressView, activity, controlsHolder, statusText)
        }
    }
}
