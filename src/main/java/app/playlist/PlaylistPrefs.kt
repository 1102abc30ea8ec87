package app.playlist

import android.content.Context
import android.content.SharedPreferences

import com.telsara.app.MyApplication

/**
 * Reads two stored string values and a flag from the app's shared preferences.
 * Values set in memory take precedence over the stored ones.
 */
object PlaylistPrefs {
    @Volatile
    @JvmField
    var cachedPrimaryValue: String? = null

    @Volatile
    @JvmField
    var cachedSecondaryValue: String? = null

    @JvmField
    val prefsName: Lazy<String> = lazy { "playlist_prefs" }

    @JvmField
    val primaryKey: Lazy<String> = lazy { "primary_value" }

    @JvmField
    val secondaryKey: Lazy<String> = lazy { "secondary_value" }

    @JvmField
    val flagKey: Lazy<String> = lazy { "flag" }

    @JvmStatic
    fun getSecondaryValue(): String? {
        // Any non-null in-memory value wins, even an empty one. Only null falls through to the
        // stored preference.
        val cached = cachedSecondaryValue
        if (cached != null) {
            return cached
        }
        // Any exception while reading is reported as no value.
        return try {
            prefs().getString(secondaryKey.value, null)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun getPrimaryValue(): String? {
        val cached = cachedPrimaryValue
        if (cached != null) {
            return cached
        }
        return try {
            prefs().getString(primaryKey.value, null)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun prefs(): SharedPreferences {
        // The SharedPreferences are looked up on every call rather than held in a field.
        return MyApplication.instance.getSharedPreferences(prefsName.value, Context.MODE_PRIVATE)
    }

    /**
     * True when the flag is set or either stored value is non-blank; false on any error.
     */
    @JvmStatic
    fun hasStoredValue(): Boolean {
        return try {
            // This reads only the stored preferences and ignores the in-memory values.
            if (prefs().getBoolean(flagKey.value, false)) {
                true
            } else {
                val primary = prefs().getString(primaryKey.value, null)
                val secondary = prefs().getString(secondaryKey.value, null)
                !primary.isNullOrBlank() || !secondary.isNullOrBlank()
            }
        } catch (e: Exception) {
            false
        }
    }
}
