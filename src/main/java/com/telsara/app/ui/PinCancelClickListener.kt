package com.telsara.app.ui

import android.view.View
import android.widget.Switch
import androidx.appcompat.app.AlertDialog

/**
 * The PIN dialog's Cancel button: closes the dialog and puts the switch back as the stored flag
 * says (flag 1: set-PIN flow, flag 0: unlock flow).
 */
class PinCancelClickListener(
    private val toggle: Switch,
    private val dialog: AlertDialog,
    private val flag: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        toggle.isChecked = flag != 1
    }
}
