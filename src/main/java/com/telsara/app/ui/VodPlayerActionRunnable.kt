package com.telsara.app.ui

/**
 * Focus steps of the VOD player's side drawer, posted by NavigationDrawerListener (kind 0): 3 puts
 * focus on the playing row of the channel list when the drawer opens, any other action gives it
 * back to the player view once the drawer has closed.
 */
internal class VodPlayerActionRunnable(
    private val activity: VodPlayerActivity,
    private val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            3 -> {
                val list = activity.channelListView
                // The playing row when it is laid out, else the list itself.
                (list.layoutManager?.findViewByPosition(activity.currentItemIndex) ?: list).requestFocus()
            }
            else -> activity.playerView.requestFocus()
        }
    }
}
