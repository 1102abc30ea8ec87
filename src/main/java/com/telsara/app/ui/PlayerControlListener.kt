/*
 * Routes a button click in SimpleTestPlayerActivity by action code: codes 0 to 2 start the
 * matching fixed stream URL, and any other code stops playback and updates the status text.
 */
package com.telsara.app.ui

import android.util.Log
import android.view.View

class PlayerControlListener(private val activity: SimpleTestPlayerActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            // Actions 0 to 2 play the matching entry of streamUrls, so that array needs at least
            // three items.
            0 -> activity.playStream((SimpleTestPlayerActivity.streamUrls)[0])
            1 -> activity.playStream((SimpleTestPlayerActivity.streamUrls)[1])
            2 -> activity.playStream((SimpleTestPlayerActivity.streamUrls)[2])
            else -> {
                val exoPlayer = activity.player
                // stop() alone keeps the queued items; clearMediaItems also removes them, so
                // nothing stays loaded after stopping.
                exoPlayer.stop()
                exoPlayer.clearMediaItems()
                activity.statusText.text = "Playback stopped"
                Log.d("SimpleTestPlayer", "Playback stopped")
            }
        }
    }
}
