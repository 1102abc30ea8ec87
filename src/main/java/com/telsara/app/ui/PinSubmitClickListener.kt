package com.telsara.app.ui

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.channels.PinManager
import com.telsara.app.R

/**
 * The PIN dialog's OK button. Flag 1 (set-PIN flow) saves a 4-digit PIN and turns parental
 * control on; flag 0 (unlock flow) turns it off only when the entry equals the saved PIN. A
 * refused entry keeps the dialog open with the error shown and the field cleared.
 */
class PinSubmitClickListener(
    private val pinEdit: EditText,
    private val fragment: SettingsFragment,
    private val toggle: Switch,
    private val dialog: AlertDialog,
    private val errorText: TextView,
    private val flag: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        val context = fragment.requireContext()
        val prefs = context.getSharedPreferences("parental_control_prefs", Context.MODE_PRIVATE)
        val entered = pinEdit.text.toString()
        if (flag == 1) {
            if (entered.length != 4 || !entered.all { it.isDigit() }) {
                errorText.text = fragment.getString(R.string.pin_invalid_length)
                errorText.visibility = View.VISIBLE
                pinEdit.text.clear()
                return
            }
            prefs.edit().putString("pin_code", entered).putBoolean("is_enabled", true).apply()
            dialog.dismiss()
            toggle.isChecked = true
        } else {
            if (entered != PinManager.getPin(context)) {
                errorText.text = fragment.getString(R.string.pin_incorrect)
                errorText.visibility = View.VISIBLE
                pinEdit.text.clear()
                return
            }
            prefs.edit().putBoolean("is_enabled", false).apply()
            dialog.dismiss()
            toggle.isChecked = false
        }
    }
}
