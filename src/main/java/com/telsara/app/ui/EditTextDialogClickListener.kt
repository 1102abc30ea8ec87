package com.telsara.app.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Save button of VodPlayerActivity's external subtitle dialog (kind 1, the only kind it binds):
 * closes the dialog and, when a URL was entered and the title has a content id, applies the
 * subtitle at that URL with the offset the dialog's buttons set, on the IO dispatcher.
 * applyExternalSubtitle stores the URL and offset and reloads the stream with the subtitle.
 */
class EditTextDialogClickListener(
    private val input: EditText?,
    private val activity: VodPlayerActivity,
    private val dialog: Dialog,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val url = input?.text?.toString()?.trim().orEmpty()
        val contentId = activity.getCurrentContentId()
        dialog.dismiss()
        if (url.isEmpty() || contentId == null) return
        val offset = activity.currentPositionMs
        activity.lifecycleScope.launch(Dispatchers.IO) {
            activity.applyExternalSubtitle(contentId, url, offset)
        }
    }
}
