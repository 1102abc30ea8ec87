/*
 * Runnable that performs one deferred UI step on a ShortsPlayerActivity, chosen by the action code
 * fixed at construction, so one class serves every step a caller posts.
 */
package com.telsara.app.ui

import android.view.View

class ActivityRunnable(val activity: ShortsPlayerActivity, val action: Int) : Runnable {
    @Override
    override fun run() {
        // Codes 0 to 2 reveal the bars, 3 and 7 show or hide the current page's left panel, and 5
        // and 6 both focus the progress bar. Any other code, negatives included, hides the
        // overlay.
        when (action) {
            0 -> {
                activity.findViewById<View>(com.telsara.app.R.id.top_bar)?.visibility = View.VISIBLE
            }
            1 -> {
                activity.findViewById<View>(com.telsara.app.R.id.bottom_bar)?.visibility = View.VISIBLE
            }
            2 -> {
                activity.findViewById<View>(com.telsara.app.R.id.right_action_column)?.visibility = View.VISIBLE
            }
            3 -> {
                activity.currentHolder()?.leftInfoPanel?.visibility = View.VISIBLE
            }
            4 -> {
                // pendingPage is read when this runs, not when it was built; false jumps without a
                // smooth scroll.
                activity.viewPager.setCurrentItem(activity.pendingPage, false)
            }
            5 -> {
                activity.findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.requestFocus()
            }
            6 -> {
                activity.findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.requestFocus()
            }
            7 -> {
                activity.currentHolder()?.leftInfoPanel?.visibility = View.GONE
            }
            else -> {
                activity.setOverlayVisible(false)
            }
        }
    }
}
