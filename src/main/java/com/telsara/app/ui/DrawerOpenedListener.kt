/*
 * Scrolls the drawer's lists to the current selection when the drawer opens: the category list
 * goes to the selected category, and the channel list scrolls to the playing channel and gives it
 * focus.
 */
package com.telsara.app.ui

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

class DrawerOpenedListener(private val activity: LocalPlayerActivityold) : DrawerLayout.SimpleDrawerListener() {

    override fun onDrawerOpened(drawerView: View) {
        // Scroll to/select the current category
        if (activity.selectedCategoryIndex >= 0) {
            activity.categoryListView.scrollToPosition(activity.selectedCategoryIndex)
        }
        
        // Focus logic: active channel pe jao, warna first item pe
        var targetIndex = activity.channelIds.indexOf(activity.playingChannelId)
        // indexOf gives -1 when the playing id is not in channelIds; the current index is used
        // then, or row 0 if that is also -1.
        if (targetIndex < 0) {
            targetIndex = if (activity.currentChannelIndex >= 0) activity.currentChannelIndex else 0
        }
        
        if (targetIndex >= 0 && targetIndex < activity.channelUrls.size) {
            activity.channelListView.scrollToPosition(targetIndex)
            // This is posted so the lookup runs after the scroll has laid out the row; a row that
            // is not yet bound yields null, and nothing gets focus.
            activity.channelListView.post {
                activity.channelListView.findViewHolderForAdapterPosition(targetIndex)?.itemView?.requestFocus()
            }
        } else {
            activity.channelListView.post {
                activity.channelListView.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        }
    }
}
