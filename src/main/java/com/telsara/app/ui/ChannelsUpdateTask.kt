/*
 * Runnable that hands a loaded channel list to M3uChannelsFragment: it hides the progress bar,
 * stores the list and renders it. Mode 0 also renames the toolbar to BEIN SPORTS when the group
 * title contains bein, ignoring case.
 */
package com.telsara.app.ui

import android.view.View
import com.telsara.app.model.Channel

class ChannelsUpdateTask(
    val fragment: M3uChannelsFragment,
    val channels: ArrayList<Channel>,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                fragment.progressBar.visibility = View.GONE

                fragment.channelList = channels
                fragment.renderChannels()
                // In mode 0 groupTitle must be set, or the non-null assertion throws.
                if (fragment.groupTitle!!.contains("bein", ignoreCase = true)) {
                    fragment.toolbar.title = "BEIN SPORTS"
                }
            }
            else -> {
                fragment.progressBar.visibility = View.GONE
                fragment.channelList = channels
                fragment.renderChannels()
            }
        }
    }
}
