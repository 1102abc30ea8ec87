/*
 * Click handler whose kind picks the action. Kinds 0 to 2 play the URL at that index in
 * SimpleTestPlayerActivity.streamUrls. Any other kind stops the player, clears its media items and
 * shows "Playback stopped".
 */
package com.telsara.app.ui

import android.util.Log
import android.view.View

internal class SimpleTestPlayerClickListener(
    private val activity: SimpleTestPlayerActivity,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val url = SimpleTestPlayerActivity.streamUrls[0]
                activity.playStream(url)
            }
            1 -> {
                val url = SimpleTestPlayerActivity.streamUrls[1]
                activity.playStream(url)
            }
            2 -> {
                val url = SimpleTestPlayerActivity.streamUrls[2]
                activity.playStream(url)
            }
            else -> {
                activity.player.stop()
                activity.player.clearMediaItems()
                activity.statusText.setText("Playback stopped")
                Log.d("SimpleTestPlayer", "Playback stopped")
            }
        }
    }
}
