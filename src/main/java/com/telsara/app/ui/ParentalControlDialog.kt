package com.telsara.app.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.channels.PinManager
import com.google.android.material.button.MaterialButton
import com.telsara.app.R

/**
 * The parental-control PIN dialog (dialog_pin_entry). SETUP asks for a new 4-digit PIN, saves it
 * and turns parental control on; VERIFY asks for the saved PIN and runs the callback when it
 * matches. A wrong entry keeps the dialog open with the error shown; Cancel only closes it.
 */
class ParentalControlDialog : DialogFragment() {

    enum class Mode { SETUP, VERIFY }

    private var onVerified: (() -> Unit)? = null

    private val mode: Mode
        get() = Mode.valueOf(requireArguments().getString(ARG_MODE, Mode.VERIFY.name))

    /** Shows the dialog; [onSuccess] runs once the entered PIN matches the saved one. */
    fun showWithCallback(manager: FragmentManager, onSuccess: () -> Unit): ParentalControlDialog {
        onVerified = onSuccess
        show(manager, TAG)
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pin_entry, null)
        val pinEdit = view.findViewById<EditText>(R.id.et_pin_code)
        val title = view.findViewById<TextView>(R.id.tv_pin_title)
        val subtitle = view.findViewById<TextView>(R.id.tv_pin_subtitle)
        val pinError = view.findViewById<TextView>(R.id.tv_pin_error)
        val pinSubmit = view.findViewById<MaterialButton>(R.id.btn_pin_submit)
        val pinCancel = view.findViewById<MaterialButton>(R.id.btn_pin_cancel)

        val setup = mode == Mode.SETUP
        title.text = getString(if (setup) R.string.parental_control_set_pin else R.string.parental_control_unlock)
        subtitle.text = getString(if (setup) R.string.parental_control_set_pin_desc else R.string.parental_control_unlock_desc)

        val alert = AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setView(view)
            .create()

        pinSubmit.setOnClickListener {
            val entered = pinEdit.text.toString()
            if (setup) {
                if (entered.length != 4 || !entered.all { it.isDigit() }) {
                    showError(pinError, pinEdit, R.string.pin_invalid_length)
                    return@setOnClickListener
                }
                context.getSharedPreferences("parental_control_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("pin_code", entered)
                    .putBoolean("is_enabled", true)
                    .apply()
                dismiss()
            } else if (entered == PinManager.getPin(context)) {
                // Dismissed before the callback runs, so the callback can open other UI.
                dismiss()
                onVerified?.invoke()
            } else {
                showError(pinError, pinEdit, R.string.pin_incorrect)
            }
        }
        pinCancel.setOnClickListener { dismiss() }
        return alert
    }

    private fun showError(error: TextView, pinEdit: EditText, message: Int) {
        error.text = getString(message)
        error.visibility = View.VISIBLE
        pinEdit.text.clear()
    }

    companion object {
        private const val ARG_MODE = "mode"
        private const val TAG = "ParentalControlDialog"

        fun newInstance(mode: Mode): ParentalControlDialog =
            ParentalControlDialog().apply {
                arguments = Bundle().apply { putString(ARG_MODE, mode.name) }
            }
    }
}
