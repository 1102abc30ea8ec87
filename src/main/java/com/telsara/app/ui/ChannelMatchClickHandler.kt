package com.telsara.app.ui

import android.app.Dialog

import com.telsara.app.model.MatchChannel
import com.telsara.app.model.live.NetflyChannel

/**
 * Handles a tap on a match channel in EventsFragment: looks the channel up by its internal id,
 * or by name when it has none.
 *
 * @param fragment the enclosing EventsFragment.
 * @param dialog the dialog the channel was picked from.
 * @param kind which handler variant this instance is.
 */
class ChannelMatchClickHandler(
    private val fragment: EventsFragment,
    private val dialog: Dialog,
    private val kind: Int,
) : (MatchChannel) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(channel: MatchChannel) {
        // Both branches run the same lookup, so kind does not change the outcome.
        when (kind) {
            0 -> {
                val repository = fragment.liveRepository
                val internalChannelId = channel.internalChannelId
                // A channel without an internal id is matched by name instead. The dialog is
                // passed along to the name callback.
                if (internalChannelId == null) {
                    repository.searchChannels(channel.name, ChannelSelectionCallback(5, fragment, dialog) as (List<NetflyChannel>?, String?) -> Unit)
                } else {
                    // The id is given both to the load and to the handler, so the handler knows
                    // which channel the result belongs to.
                    repository.findChannel(internalChannelId, EventsChannelHandler(fragment, 0, internalChannelId, dialog, 0) as (NetflyChannel?, String?) -> Unit)
                }
            }
            else -> {
                val repository = fragment.liveRepository
                val internalChannelId = channel.internalChannelId
                if (internalChannelId == null) {
                    repository.searchChannels(channel.name, ChannelSelectionCallback(5, fragment, dialog) as (List<NetflyChannel>?, String?) -> Unit)
                } else {
                    repository.findChannel(internalChannelId, EventsChannelHandler(fragment, 0, internalChannelId, dialog, 0) as (NetflyChannel?, String?) -> Unit)
                }
            }
        }
    }
}
