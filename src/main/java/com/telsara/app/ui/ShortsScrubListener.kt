package com.telsara.app.ui

import androidx.media3.common.Player
import androidx.media3.ui.TimeBar

/** Marks the activity as scrubbing while the time bar is dragged and seeks when it is released. */
class ShortsScrubListener(val activity: ShortsPlayerActivity) : TimeBar.OnScrubListener {

    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        // The flag is set before onScrubStarted, so that call already sees it true.
        activity.isScrubbing = true
        activity.onScrubStarted()
    }

    override fun onScrubMove(timeBar: TimeBar, position: Long) = Unit

    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
        // The flag is cleared even when canceled; a canceled drag never seeks.
        activity.isScrubbing = false
        if (!canceled) {
            val player: Player? = activity.player
            player?.seekTo(position)
        }
    }
}
