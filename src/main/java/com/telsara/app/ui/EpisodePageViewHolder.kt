package com.telsara.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

/**
 * One page of the shorts pager: a full-screen PlayerView that the activity hands the shared player
 * to while the page is current, and an overlay above it that fades with the controls and holds the
 * page's seek bar (embed_seek_bar_pager).
 */
@UnstableApi
class EpisodePageViewHolder(root: FrameLayout) : RecyclerView.ViewHolder(root) {
    val playerView: PlayerView = PlayerView(root.context).apply {
        useController = false
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    val overlay: View

    init {
        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        root.addView(playerView)
        val overlayLayout = FrameLayout(root.context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val seekBar = SeekBar(root.context).apply {
            id = R.id.embed_seek_bar_pager
            isFocusable = false
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        }
        overlayLayout.addView(seekBar)
        root.addView(overlayLayout)
        overlay = overlayLayout
    }
}
