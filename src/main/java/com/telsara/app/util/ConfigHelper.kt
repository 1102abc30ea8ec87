/*
 * Stores one domain setting in a private SharedPreferences file and falls back to a built-in
 * default when nothing is saved. The preferences are opened lazily through MyApplication.instance
 * on first use, so that instance must already be set by then.
 */
package com.telsara.app.util

import android.content.SharedPreferences
import com.telsara.app.MyApplication

/**
 * Manages configuration values stored in SharedPreferences
 */
object ConfigHelper {
    private const val PREFS_NAME = "app_config"
    private const val KEY_MOVIE_BOX_DOMAIN = "moviebox_domain"
    
    // Default value
    private const val DEFAULT_MOVIE_BOX_DOMAIN = "https://123movienow.cc"
    
    private val prefs: SharedPreferences by lazy {
        val prefs = MyApplication.instance.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
        prefs
    }
    
    fun clear() {
        // Removes every key in this file, so the domain getter returns the default afterwards.
        prefs.edit().clear().apply()
    }

    fun getMovieBoxDomain(): String {
        return prefs.getString(KEY_MOVIE_BOX_DOMAIN, DEFAULT_MOVIE_BOX_DOMAIN) ?: DEFAULT_MOVIE_BOX_DOMAIN
    }
    
    fun setMovieBoxDomain(domain: String?) {
        // Null or blank input is ignored and the saved value stays.
        if (!domain.isNullOrBlank()) {
            prefs.edit().putString(KEY_MOVIE_BOX_DOMAIN, domain).apply()
        }
    }
}
