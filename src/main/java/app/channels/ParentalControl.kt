/*
 * Gates actions behind a stored PIN when the parental lock is on, and flags names that look adult.
 * requirePin reads the lock flag from private preferences, then either runs the callback at once
 * or shows a PIN dialog that runs it only after a correct entry.
 */
package app.channels

import android.content.Context
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.telsara.app.R
import java.util.regex.Pattern

object ParentalControl {

    fun isParentalLockEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("parental_control_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("is_enabled", false)
    }

    fun requirePin(context: Context, requiresPinForChild: Boolean, onSuccess: () -> Unit) {
        // The dialog appears only when the caller asks for a PIN and the lock is enabled;
        // otherwise onSuccess runs synchronously.
        if (!requiresPinForChild || !ParentalControl.isParentalLockEnabled(context)) {
            onSuccess()
            return
        }

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pin_entry, null)
        val pinEdit = view.findViewById<EditText>(R.id.et_pin_code)
        val pinError = view.findViewById<TextView>(R.id.tv_pin_error)
        val pinSubmit = view.findViewById<MaterialButton>(R.id.btn_pin_submit)
        val pinCancel = view.findViewById<MaterialButton>(R.id.btn_pin_cancel)

        val alert = AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setView(view)
            .create()

        pinSubmit.setOnClickListener {
            val entered = pinEdit.text.toString()
            // A wrong PIN keeps the dialog open with an error; Cancel closes it without calling
            // onSuccess.
            if (entered == PinManager.getPin(context)) {
                alert.dismiss()
                onSuccess()
            } else {
                pinError.text = context.getString(R.string.pin_incorrect)
            }
        }

        pinCancel.setOnClickListener { alert.dismiss() }

        alert.show()
        pinEdit.requestFocus()
        alert.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Compiled once on first use. Each term must be bounded by a non-word character or the string
     * edge, so "Adult Swim" matches while "adulthood" does not.
     */
    private val adultPattern: Pattern by lazy {
        Pattern.compile(
            "(^|\\W)(pron|porn|sex|xxx|hentai|adult|adulte|18\\+|ecchi|smut|erotica|erotic|yaoi|yuri|doujinshi|mature|r-18|r18|nc-17|softcore)(\\W|\$)",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
    }

    fun isAdultContent(name: String?): Boolean {
        return name != null && adultPattern.matcher(name).find()
    }
}
