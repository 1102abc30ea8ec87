package app.channels

import android.content.Context

/**
 * The parental-control PIN, kept under "pin_code" in "parental_control_prefs", the store whose
 * "is_enabled" flag ParentalControl reads.
 */
object PinManager {
    private const val PREFS = "parental_control_prefs"
    private const val KEY_PIN = "pin_code"

    /** The saved PIN, or null while none has been set. */
    fun getPin(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PIN, null)
}
