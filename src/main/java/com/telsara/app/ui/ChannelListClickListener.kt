package com.telsara.app.ui

import android.view.View

import androidx.core.view.GravityCompat

/**
 * Click listener for an entry of LocalPlayerActivity's channel drawer.
 * Clicks from a list built before the current one are ignored.
 *
 * @param channelToken the `channelListToken` captured when the list was built.
 */
class ChannelListClickListener(
    private val channelToken: Long,
    private val activity: LocalPlayerActivity,
    private val channelIndex: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // A changed token means the drawer list was rebuilt. A stale index could name another
        // channel, so the click is dropped.
        if (channelToken != activity.channelListToken) return
        activity.switchChannel(channelIndex)
        // The drawer closes only after a click from the current list.
        activity.drawerLayout.closeDrawer(GravityCompat.START)
    }
}
