package com.telsara.app.ui

import android.view.View
import android.widget.TextView

/**
 * The five subtitle sync buttons at the top of VodPlayerActivity's options panel (−500, −100,
 * reset, +100, +500 ms, bound as kinds 0 to 4). Each click moves the offset through
 * adjustSubtitleOffset, which saves it and reloads the subtitle, then writes the new offset into
 * the panel's label.
 */
class SubtitleSyncClickListener(
    private val kind: Int,
    private val offsetLabel: TextView?,
    private val activity: VodPlayerActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> activity.adjustSubtitleOffset(-500, false)
            1 -> activity.adjustSubtitleOffset(-100, false)
            2 -> activity.adjustSubtitleOffset(0, true)
            3 -> activity.adjustSubtitleOffset(100, false)
            else -> activity.adjustSubtitleOffset(500, false)
        }
        VodPlayerActivity.updateTimeLabels(activity, offsetLabel)
    }
}
