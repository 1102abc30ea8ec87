/*
 * Holds the views of one shorts page in a RecyclerView, resolving them from the item layout once
 * when the holder is created, and toggles the play/pause overlay.
 */
package com.telsara.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

// ==========================================
// VIEW HOLDER CLASS
// ==========================================
class ShortsViewHolder(
    private val activity: ShortsPlayerActivity,
    view: View
) : RecyclerView.ViewHolder(view) {

    val playerView: PlayerView = itemView.findViewById(R.id.player_view)
    val loadingProgressBar: View = itemView.findViewById(R.id.loading_progress_bar)
    val playPauseOverlay: View = itemView.findViewById(R.id.play_pause_overlay)
    val leftInfoPanel: View = itemView.findViewById(R.id.left_info_panel)
    val channelNameView: TextView = itemView.findViewById(R.id.tv_channel_name)
    val titleView: TextView = itemView.findViewById(R.id.tv_short_title)
    val descriptionView: TextView = itemView.findViewById(R.id.tv_short_description)
    val channelLogoView: ImageView = itemView.findViewById(R.id.iv_channel_logo)

    /**
     * Looks up the media3 play and pause icons on each call. True shows the overlay with the play
     * icon and hides the pause icon; false hides the whole overlay and leaves the icons'
     * visibility as it was.
     */
    fun setPlayPauseOverlayVisible(isPlaying: Boolean) {
        val playIcon: View = itemView.findViewById(androidx.media3.ui.R.id.exo_play)
        val pauseIcon: View = itemView.findViewById(androidx.media3.ui.R.id.exo_pause)
        if (isPlaying) {
            playPauseOverlay.visibility = View.VISIBLE
            playIcon.visibility = View.VISIBLE
            pauseIcon.visibility = View.GONE
        } else {
            playPauseOverlay.visibility = View.GONE
        }
    }
}
