package com.telsara.app.ui

import com.telsara.app.model.live.NetflyChannel

/**
 * Answers a channel lookup by id from a loaded channel list: (channel, null) when the list holds
 * it, (null, null) when it does not, (null, error) when the list failed to load. [kind] is the
 * caller's tag for the lookup (LiveRepository.findChannel passes 2).
 */
class ChannelIdCallback(
    private val channelId: Int,
    private val kind: Int,
    private val callback: (NetflyChannel?, String?) -> Unit
) : (List<NetflyChannel>?, String?) -> Unit {
    override fun invoke(channels: List<NetflyChannel>?, error: String?) {
        if (channels != null) {
            callback(channels.firstOrNull { it.id == channelId }, null)
        } else {
            callback(null, error)
        }
    }
}
