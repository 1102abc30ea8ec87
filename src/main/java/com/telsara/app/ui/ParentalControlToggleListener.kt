/*
 * Reacts to the parental control switch by comparing its new state with the stored is_enabled flag
 * and showing a PIN dialog when the two differ. Turning the switch on while the flag is disabled
 * shows the set-PIN texts and passes mode 1 to the cancel, submit and button listeners. Turning it
 * off while the flag is enabled shows the unlock texts and passes mode 0. The switch and the
 * dialog are handed to those listeners.
 */
package com.telsara.app.ui

import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.telsara.app.R

class ParentalControlToggleListener(
    private val fragment: SettingsFragment,
    private val toggle: Switch
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: android.widget.CompoundButton, isChecked: Boolean) {
        // If the new state already matches the flag, for example checked while is_enabled is true,
        // neither branch runs and no dialog appears.
        if (isChecked && !fragment.requireContext().getSharedPreferences("parental_control_prefs", 0).getBoolean("is_enabled", false)) {
            // The view is inflated with a null parent because the dialog's setView supplies its
            // container.
            val dialogView = LayoutInflater.from(fragment.requireContext()).inflate(R.layout.dialog_pin_entry, null)
            val etPin = dialogView.findViewById<EditText>(R.id.et_pin_code)
            val tvTitle = dialogView.findViewById<TextView>(R.id.tv_pin_title)
            val tvSubtitle = dialogView.findViewById<TextView>(R.id.tv_pin_subtitle)
            val tvError = dialogView.findViewById<TextView>(R.id.tv_pin_error)
            val btnSubmit = dialogView.findViewById<MaterialButton>(R.id.btn_pin_submit)
            val btnCancel = dialogView.findViewById<MaterialButton>(R.id.btn_pin_cancel)
            tvTitle.text = fragment.getString(R.string.parental_control_set_pin)
            tvSubtitle.text = fragment.getString(R.string.parental_control_set_pin_desc)
            val builder = AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                .setView(dialogView)
            val create = builder.create()
            var alert = create
            // The cancel listener covers a dismissal by back press or an outside tap, so the
            // switch still gets handled when no button is pressed.
            alert.setOnCancelListener(PinDialogCancelListener(this.toggle, 1))
            // The submit listener gets the PIN field, the error label and the dialog, so it can
            // read the entry, show errors and close the dialog itself.
            btnSubmit.setOnClickListener(PinSubmitClickListener(etPin, this.fragment, this.toggle, alert, tvError, 1))
            btnCancel.setOnClickListener(PinCancelClickListener(this.toggle, alert, 1))
            alert.show()
            // Focus is requested after show, so the field in the displayed dialog receives the
            // keyboard input.
            etPin.requestFocus()
            alert.getWindow()?.setSoftInputMode(5)
        }
        // This is a separate check rather than an else, and it reads the preference again; it only
        // runs when turning the switch off while the flag is enabled.
        if (!isChecked && this.fragment.requireContext().getSharedPreferences("parental_control_prefs", 0).getBoolean("is_enabled", false)) {
            val dialogView2 = LayoutInflater.from(this.fragment.requireContext()).inflate(R.layout.dialog_pin_entry, null)
            val etPin2 = dialogView2.findViewById<EditText>(R.id.et_pin_code)
            val tvTitle2 = dialogView2.findViewById<TextView>(R.id.tv_pin_title)
            val tvSubtitle2 = dialogView2.findViewById<TextView>(R.id.tv_pin_subtitle)
            val tvError2 = dialogView2.findViewById<TextView>(R.id.tv_pin_error)
            val btnSubmit2 = dialogView2.findViewById<MaterialButton>(R.id.btn_pin_submit)
            val btnCancel2 = dialogView2.findViewById<MaterialButton>(R.id.btn_pin_cancel)
            tvTitle2.text = this.fragment.getString(R.string.parental_control_unlock)
            tvSubtitle2.text = this.fragment.getString(R.string.parental_control_unlock_desc)
            val builder2 = AlertDialog.Builder(this.fragment.requireContext(), R.style.AlertDialogTheme)
                .setView(dialogView2)
            val create2 = builder2.create()
            var alert2 = create2
            // Mode 0 tells all three listeners that this dialog is for unlocking.
            alert2.setOnCancelListener(PinDialogCancelListener(this.toggle, 0))
            btnSubmit2.setOnClickListener(PinSubmitClickListener(etPin2, this.fragment, this.toggle, alert2, tvError2, 0))
            btnCancel2.setOnClickListener(PinCancelClickListener(this.toggle, alert2, 0))
            alert2.show()
            etPin2.requestFocus()
            alert2.getWindow()?.setSoftInputMode(5)
        }
    }
}
