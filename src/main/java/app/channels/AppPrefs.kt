package app.channels

import android.content.Context
import android.content.SharedPreferences
import app.download.ServiceFactory
import com.telsara.app.MyApplication

/**
 * Centralised access to the app's [SharedPreferences].
 */
object AppPrefs {
    /**
     * Keys are resolved lazily on first use, not when the object loads.
     */
    private val prefsNameKey: String by lazy { ServiceFactory(19).invoke() as String }
    val usernameKey: String by lazy { ServiceFactory(20).invoke() as String }
    val passwordKey: String by lazy { ServiceFactory(21).invoke() as String }
    val loggedInKey: String by lazy { ServiceFactory(22).invoke() as String }
    /** In-memory cache checked before SharedPreferences reads */
    @Volatile var cachedUsername: String? = null
    @Volatile var cachedPassword: String? = null

    fun getPrefs(): SharedPreferences {
        return MyApplication.getInstance().getSharedPreferences(prefsNameKey, Context.MODE_PRIVATE)
    }

    /** Returns true if the logged-in flag is set OR a username or password is present. */
    fun hasCredentials(): Boolean {
        // Any failure reading prefs is reported as no credentials. This includes a stored value of
        // the wrong type, which throws ClassCastException.
        return try {
            val p = getPrefs()
            val loggedIn = p.getBoolean(loggedInKey, false)
            // The logged-in flag alone is enough, even with no stored username or password.
            if (loggedIn) return true
            val u = p.getString(usernameKey, null)
            val pw = p.getString(passwordKey, null)
            (u != null && !u.isBlank()) || (pw != null && !pw.isBlank())
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the cached username from in-memory storage, or reads from
     * SharedPreferences if not yet cached. Returns null if unavailable.
     */
    fun getUsername(): String? {
        // A non-null cached value wins even when blank; only null falls through to prefs.
        return cachedUsername ?: try {
            getPrefs().getString(usernameKey, null)
        } catch (_: Exception) { null }
    }

    /**
     * Returns the cached password from in-memory storage, or reads from
     * SharedPreferences if not yet cached. Returns null if unavailable.
     */
    fun getPassword(): String? {
        return cachedPassword ?: try {
            getPrefs().getString(passwordKey, null)
        } catch (_: Exception) { null }
    }
}
