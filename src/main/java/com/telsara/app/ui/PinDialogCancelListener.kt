package com.telsara.app.ui

import android.content.DialogInterface
import android.widget.Switch

/**
 * A PIN dialog closed by back or an outside tap: the switch goes back to what the stored flag
 * says. Flag 1 is the set-PIN flow (the switch was turned on), flag 0 the unlock flow (it was
 * turned off).
 */
class PinDialogCancelListener(
    private val toggle: Switch,
    private val flag: Int
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        toggle.isChecked = flag != 1
    }
}
