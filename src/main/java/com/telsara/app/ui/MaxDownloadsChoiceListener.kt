package com.telsara.app.ui

import android.content.Context
import android.content.DialogInterface
import androidx.fragment.app.Fragment

/**
 * The single-choice listener of the max simultaneous downloads dialog (ClickListener kind 6). Row
 * `which` stands for a limit of which + 1, so the rows "1" to "4" store 1 to 4 under
 * "max_concurrent_downloads" in "telsara_prefs", where DownloadQueueProcessor reads it. The chosen
 * limit is then handed to [onLimitChosen], which shows it in the settings row, and the dialog
 * closes.
 */
class MaxDownloadsChoiceListener(
    private val fragment: Fragment,
    private val onLimitChosen: (Any?) -> Any?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val limit = which + 1
        fragment.requireContext().applicationContext
            .getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
            .edit()
            .putInt("max_concurrent_downloads", limit)
            .apply()
        onLimitChosen(limit)
        dialog.dismiss()
    }
}
