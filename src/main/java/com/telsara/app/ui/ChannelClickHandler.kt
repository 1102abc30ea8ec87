/*
 * Handles a tap on a channel by showing an interstitial through AnalyticsHelper and then running
 * DownloadRow in mode 1 for that channel.
 */
package com.telsara.app.ui

import com.telsara.app.model.Channel
import com.telsara.app.util.AnalyticsHelper

class ChannelClickHandler(
    private val fragment: ChannelsFragment,
    private val kind: Int
) : Function1<Channel, Unit> {
    override fun invoke(channel: Channel) {
        // Kind 0 and every other kind make the same call, so kind does not change what happens.
        when (this.kind) {
            0 -> {
                AnalyticsHelper.showInterstitial(fragment.requireActivity(), { DownloadRow(1, fragment, channel).invoke() })
            }
            else -> {
                AnalyticsHelper.showInterstitial(fragment.requireActivity(), { DownloadRow(1, fragment, channel).invoke() })
            }
        }
    }
}
