package locale

import android.content.Context
import android.content.res.Configuration
import androidx.preference.PreferenceManager
import java.util.Locale

/**
 * The app language: the choice made in Settings is kept under "Locale.Helper.Selected.Language"
 * in the default preferences (the key the API headers and the events pages read), and each
 * activity wraps its base context with it, so its resources and layout direction follow it. With
 * no stored choice the device language stays.
 */
object LocaleWrapper {
    private const val KEY = "Locale.Helper.Selected.Language"

    @JvmStatic
    fun setLocale(context: Context, language: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, language).apply()
    }

    @JvmStatic
    fun wrap(context: Context): Context {
        val language = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null)
        if (language.isNullOrBlank()) return context
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }
}
