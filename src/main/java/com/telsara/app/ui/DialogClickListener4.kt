package com.telsara.app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewModelScope
import com.telsara.app.R
import app.channels.ConfigManager
import app.downloads.ui.deleteDownload
import com.telsara.app.ui.downloads.DownloadsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A type of 0 is the Telegram link dialog on a SettingsFragment and 1 opens the app details
 * settings. A type of 2 is the theme choice, and any other value deletes all downloads of a
 * DownloadsFragment (the delete-all confirmation).
 */
class DialogClickListener4(
    private val fragment: Fragment,
    private val type: Int
) : DialogInterface.OnClickListener {
    /**
     * which is the index of the chosen item or button, and only the Telegram and theme branches
     * read it.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            0 -> {
                // The cast throws ClassCastException if type 0 is paired with a fragment of any
                // other class.
                val settingsFragment = fragment as SettingsFragment
                // An empty or unset configured URL falls back to the built-in link. Choice 0 opens
                // it and choice 1 copies it as-is, without trimming.
                val link = ConfigManager.telegramUrl.orEmpty().ifEmpty { "t.me/samplechannel" }
                if (which == 0) {
                    val trimmedLink = link.trim()
                    // Invite links open through tg://join, public names through tg://resolve
                    val uri = trimmedLink.let {
                        try {
                            if (it.contains("/+") || it.contains("t.me/+") || it.contains("/joinchat/")) {
                                val code = it.substringAfter(if (it.contains("/+")) "+" else "joinchat/", it)
                                "tg://join?invite=$code"
                            } else {
                                val username = it
                                    .removePrefix("https://t.me/")
                                    .removePrefix("https://telegram.me/")
                                    .removePrefix("@")
                                "tg://resolve?domain=$username"
                            }
                        } catch (e: Exception) { it }
                    }
                    
                    val telegramIntent = Intent(Intent.ACTION_VIEW, uri.toUri())
                    // resolveActivity returns null when no installed app handles the URI, and the
                    // fallback then opens the trimmed web link instead of the deep link.
                    if (telegramIntent.resolveActivity(settingsFragment.requireContext().packageManager) != null) {
                        settingsFragment.startActivity(telegramIntent)
                    } else {
                        settingsFragment.openUrl(trimmedLink)
                    }
                } else if (which == 1) {
                    settingsFragment.copyToClipboard(settingsFragment.getString(R.string.label_telegram_link), link)
                }
            }
            1 -> {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The package: URI selects this app's own details screen.
                    intent.data = "package:${fragment.requireContext().packageName}".toUri()
                    fragment.startActivity(intent)
                    // The toast is shown after the details screen starts and asks the user to
                    // clear data by hand there. If starting the screen throws, only the short
                    // error toast appears.
                    Toast.makeText(fragment.context, fragment.getString(R.string.msg_clear_data_manual), Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(fragment.context, fragment.getString(R.string.msg_error_clearing_data), Toast.LENGTH_SHORT).show()
                }
            }
            2 -> {
                // Choice 0 is light and 1 is dark. Any other index gives -1, which is
                // AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM.
                val mode = when(which) {
                    0 -> AppCompatDelegate.MODE_NIGHT_NO
                    1 -> AppCompatDelegate.MODE_NIGHT_YES
                    else -> -1
                }
                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background.
                fragment.requireContext().applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE).edit().putInt("theme_mode", mode).apply()
                // setDefaultNightMode recreates started activities whose night mode changes as a
                // result.
                AppCompatDelegate.setDefaultNightMode(mode)
                dialog.dismiss()
            }
            else -> {
                val downloadsFragment = fragment as DownloadsFragment
                val viewModel = downloadsFragment.viewModel
                val items = downloadsFragment.items
                // items is read before the launch. The deletes then run off the main thread in the
                // view model's scope, so they are cancelled only when the view model is cleared,
                // not when the fragment view goes away.
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    items.forEach { viewModel.deleteDownload(it) }
                }
            }
        }
    }
}
