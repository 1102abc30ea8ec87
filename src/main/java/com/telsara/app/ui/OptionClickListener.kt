/*
 * Dialog click listener where kind decides how the untyped owner, values and callback arguments
 * are cast and used. Kind 0 passes two strings to the premium screen's support action. Kind 1
 * applies a chosen locale. Kind 2 and all other kinds store the chosen audio or subtitle language.
 * The casts throw if the arguments do not match the kind.
 */
package com.telsara.app.ui

import com.telsara.app.providers.MovieBoxProvider
import app.util.AppUtils
import locale.LocaleWrapper
import android.content.DialogInterface
import androidx.fragment.app.Fragment
import java.io.Serializable

class OptionClickListener(
    private val owner: Any,
    private val values: Serializable,
    private val callback: Any,
    private val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (this.kind) {
            0 -> (owner as PremiumFragment).openTelegramSupport(values as String, callback as String)
            1 -> {
                // In this kind, owner holds the option codes and i indexes the tapped one, while
                // values holds the current code; picking the current entry only dismisses.
                val data = owner as Array<String>
                val menu = values as String
                val language = callback as Fragment
                if (menu != data[i]) {
                    LocaleWrapper.setLocale(language.requireContext(), data[i])
                    // Clearing every cached list and resetting cacheTime and cacheKey stops data
                    // fetched under the old locale from being served after recreation.
                    AppUtils.cachedMovies = null
                    AppUtils.cachedSeries = null
                    AppUtils.cachedCategories = null
                    AppUtils.cachedEpg = null
                    AppUtils.cachedLive = null
                    AppUtils.cacheTime = 0L
                    AppUtils.cacheKey = null
                    MovieBoxProvider.Companion.clearCache()
                    // getActivity returns null when the fragment is detached, and then recreation
                    // is skipped.
                    language.getActivity()?.recreate()
                }
                di.dismiss()
            }
            2 -> {
                val settingsFragment = owner as Fragment
                val data = values as Array<String>
                // Mode 0 is MODE_PRIVATE, and apply writes to disk later, but reads made in the
                // callback already see the new value.
                settingsFragment.requireContext().applicationContext.getSharedPreferences("telsara_prefs", 0)
                    .edit()
                    .putString("vod_pref_audio_lang", data[i])
                    .apply()
                (callback as Function0<*>).invoke()
                di.dismiss()
            }
            else -> {
                // Works like kind 2, but stores the choice under the subtitle key.
                val settingsFragment2 = owner as Fragment
                val data2 = values as Array<String>
                settingsFragment2.requireContext().applicationContext.getSharedPreferences("telsara_prefs", 0)
                    .edit()
                    .putString("vod_pref_sub_lang", data2[i])
                    .apply()
                (callback as Function0<*>).invoke()
                di.dismiss()
            }
        }
    }
}
