package com.telsara.app.ui

import android.widget.Toast
import app.channels.PlayerLauncher
import com.telsara.app.model.StreamInfo
import com.telsara.app.model.live.NetflyChannel

/**
 * Result of loading a live favorite that was not in the favorites playlist (DownloadRow kind 2;
 * kind 2 is the only kind built). As on the channels screen (channelSelectionCallback), the
 * skeleton goes, and the loaded channel's stream plays in the local player; a channel without a
 * stream URL or a failed load shows a toast instead. Nothing runs once the fragment is detached.
 */
class FavoriteChannelCallback(
    private val kind: Int,
    private val fragment: FavoritesFragment
) : (NetflyChannel?, String?) -> Unit {

    override fun invoke(channel: NetflyChannel?, error: String?) {
        when (kind) {
            2 -> {
                if (!fragment.isAdded) return
                fragment.skeletonLayout.hide()
                if (channel != null) {
                    val rawUrl = ChannelsFragment.pickPlayUrl(channel.turboUrl, channel.playUrlList)
                    if (!rawUrl.isNullOrEmpty()) {
                        PlayerLauncher.launchPlayer(fragment.requireContext(), StreamInfo(rawUrl, null, null), channel.name)
                    } else {
                        Toast.makeText(fragment.context, "No stream URL available", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(fragment.context, "Failed to load channel", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
