/*
 * Runs one of two dismissal paths picked by type: type 0 clears the player activity's active
 * dialog, refreshes its controls and, only if they are shown, posts an action to the progress
 * view; any other type cancels the referenced job and empties the reference.
 */
package com.telsara.app.ui

import android.content.DialogInterface
import android.view.View
import androidx.media3.ui.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class DismissListener(private val type: Int, private val refOrActivity: Any?) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (type == 0) {
            val activity = refOrActivity as ShortsPlayerActivity
            activity.activeDialog = null
            activity.updateControls()
            if (activity.isControlsShown) {
                activity.findViewById<View>(R.id.exo_progress)?.post(ShortsUiAction(activity, 6))
            }
        } else {
            @Suppress("UNCHECKED_CAST")
            val jobRef = refOrActivity as Ref.ObjectRef<Job?>
            jobRef.element?.cancel()
            jobRef.element = null
        }
    }
}
