/*
 * Handles taps on the M3U channels screen, with the behavior fixed by the mode given at
 * construction. Mode 0 takes a Category and shows its channels in a three-column grid. Each tile
 * is wired to a new handler in mode 1. Any other mode takes a Channel and starts the player with
 * its stream URL, or shows a toast when it has none.
 */
package com.telsara.app.ui

import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import app.channels.PlayerLauncher
import com.telsara.app.R
import com.telsara.app.model.Category
import com.telsara.app.model.Channel
import com.telsara.app.model.StreamInfo

class M3uChannelsClickHandler(
    private val fragment: M3uChannelsFragment,
    private val Function1_mode: Int
) : (Any?) -> Unit {

    override operator fun invoke(item: Any?) {
        when (Function1_mode) {
            0 -> {
                val category = item as Category
                val groupName = category.name
                fragment.currentGroup = groupName
                fragment.toolbar.setTitle(groupName)
                fragment.recyclerView.setLayoutManager(GridLayoutManager(fragment.context, 3))
                
                // Channels without a group are matched under the unknown_country string. Tapping a
                // group with that name therefore gathers them.
                val filteredChannels = fragment.channels.filter { 
                    (it.group ?: fragment.getString(R.string.unknown_country)) == groupName 
                }
                fragment.recyclerView.setAdapter(ContentAdapter(ArrayList(filteredChannels), M3uChannelsClickHandler(fragment, 1), 0))
            }
            else -> {
                val channel = item as Channel
                val streamUrl = channel.streamUrl
                if (streamUrl != null) {
                    PlayerLauncher.launchPlayer(fragment.requireContext(), StreamInfo(streamUrl, null, null), channel.name)
                } else {
                    Toast.makeText(fragment.context, fragment.getString(R.string.msg_stream_not_found), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
