/*
 * Builds the settings screen from fragment_settings. onCreateView reads each stored value to set
 * the starting switch and label states, then wires each row either to write back to its store or
 * to open a dialog. Rows that carry a switch forward their click to toggle(), so the switch's own
 * listener is the single place that writes the value. The data utilities run on lifecycleScope
 * with Dispatchers.IO and move to the main thread for toasts and activity changes. refreshChannels
 * and clearData end by starting a new activity, while clearCache leaves this screen in place.
 */
package com.telsara.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import app.channels.AppUpdater
import app.channels.UpdateCheckCallback
import app.channels.UpdateGate
import app.live.SchedulerHolder
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.SplashActivity
import com.telsara.app.api.UpdateApiService
import com.telsara.app.data.local.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import subtitles.SubtitlePrefs

/**
 * Settings screen. Its values live in four SharedPreferences stores: "app_prefs",
 * "parental_control_prefs", the SubtitlePrefs store and "telsara_prefs". A key must be written to
 * the same store it is read from.
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_settings, container, false)

        // Premium Status Check
        val prefs = requireContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // A missing key gives 0, so a user with no stored expiry is treated as not premium. The
        // value is compared with currentTimeMillis, so it is read as epoch milliseconds.
        val expiry = prefs.getLong("server_premium_expiry", 0L)
        val isPremium = System.currentTimeMillis() < expiry

        val premiumBanner = v.findViewById<View>(R.id.premium_banner)
        // Only the premium case changes the banner texts; the click listener below opens
        // PremiumFragment for premium and non-premium users alike.
        if (isPremium) {
            premiumBanner?.findViewById<TextView>(R.id.tv_upgrade_title)?.text = getString(R.string.premium_active_menu_title)
            premiumBanner?.findViewById<TextView>(R.id.tv_upgrade_subtitle)?.text = getString(R.string.premium_active_banner_subtitle)
        }

        premiumBanner?.setOnClickListener {
            (activity as? MainActivity)?.showFragment(PremiumFragment(), true)
        }

        // 1. Notifications Switch
        val switchNotif = v.findViewById<Switch>(R.id.switch_notifications)
        // Default true, so the switch starts checked when the key has never been written.
        val isNotifEnabled = SubtitlePrefs.prefs(requireContext()).getBoolean("event_notifications_enabled", true)
        switchNotif.isChecked = isNotifEnabled
        // apply() updates the in-memory value at once and writes it to disk in the background.
        switchNotif.setOnCheckedChangeListener { _, isChecked ->
            SubtitlePrefs.prefs(requireContext())
                .edit()
                .putBoolean("event_notifications_enabled", isChecked)
                .apply()
        }
        // Tapping anywhere on the row toggles the switch, which fires the listener above, so the
        // row and the switch save through the same path.
        v.findViewById<View>(R.id.setting_notifications).setOnClickListener {
            switchNotif.toggle()
        }

        // 2. Parental Control Switch
        val switchParental = v.findViewById<Switch>(R.id.switch_parental_control)
        // Default false, so parental control shows as off until the key has been stored as true.
        val isParentalEnabled = requireContext()
            .getSharedPreferences("parental_control_prefs", Context.MODE_PRIVATE)
            .getBoolean("is_enabled", false)
        switchParental.isChecked = isParentalEnabled
        
        switchParental.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Must set PIN
                ParentalControlDialog.newInstance(ParentalControlDialog.Mode.SETUP)
                    .show(parentFragmentManager, "SetupParental")
                
                // Params state will be saved inside custom dialog callback. Wait and revert state visually until success
                switchParental.isChecked = false
            } else {
                // Must verify PIN to turn off
                ParentalControlDialog.newInstance(ParentalControlDialog.Mode.VERIFY)
                    .showWithCallback(parentFragmentManager) {
                        requireContext()
                            .getSharedPreferences("parental_control_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("is_enabled", false)
                            .apply()
                    }.also {
                        // If they fail PIN and cancel, dialog was discarded, reset state back visually to true
                        switchParental.isChecked = true
                    }
            }
        }
        v.findViewById<View>(R.id.setting_parental_control).setOnClickListener {
            switchParental.toggle()
        }

        // 3. Language Picker
        v.findViewById<View>(R.id.setting_language).setOnClickListener {
            LanguageDialog().show(parentFragmentManager, "LangDialog")
        }

        // 4. Theme Picker
        v.findViewById<View>(R.id.setting_theme).setOnClickListener {
            ThemeDialog().show(parentFragmentManager, "ThemeDialog")
        }

        // 5. Check Updates
        v.findViewById<View>(R.id.setting_check_update).setOnClickListener {
            val ctx = requireActivity()
            val appUpdater = AppUpdater(ctx)
            // A manual check shows the no-update and error toasts. When the gate already queued
            // a dialog, the answer is only saved.
            val gated = UpdateGate.enforceUpdateGate(ctx, AppUpdater.OFFICIAL_DOWNLOAD_URL)
            (SchedulerHolder.scheduler.value as UpdateApiService).checkUpdate()
                .enqueue(UpdateCheckCallback(appUpdater, true, gated))
        }

        // 6. App Data Utilities
        v.findViewById<View>(R.id.setting_refresh_channels).setOnClickListener {
            refreshChannels()
        }
        
        v.findViewById<View>(R.id.setting_clear_cache).setOnClickListener {
            clearCache()
        }

        v.findViewById<View>(R.id.setting_clear_data).setOnClickListener {
            clearData()
        }

        // 7. Links Actions
        v.findViewById<View>(R.id.setting_website).setOnClickListener {
            openUrl("https://website.example")
        }



        v.findViewById<View>(R.id.setting_telegram).setOnClickListener {
            openUrl("https://t.me/example_channel")
        }
        
        v.findViewById<View>(R.id.setting_downloader_code).setOnClickListener(SettingsClickListener(this, 22))

        // 8. VOD Language Preferences
        val tvAudioValue = v.findViewById<TextView>(R.id.tv_vod_audio_value)
        val tvSubValue = v.findViewById<TextView>(R.id.tv_vod_sub_value)
        
        // Fills both labels from the stored codes before either picker has been opened.
        updateLanguageLabels(tvAudioValue, tvSubValue)

        v.findViewById<View>(R.id.setting_vod_audio).setOnClickListener {
            // The picker callback re-reads both codes, so the audio and subtitle labels stay in
            // step whichever picker changed a value.
            LanguagePickerDialogFragment.newInstance(LanguagePickerDialogFragment.Type.AUDIO) {
                updateLanguageLabels(tvAudioValue, tvSubValue)
            }.show(parentFragmentManager, "AudioDialog")
        }

        v.findViewById<View>(R.id.setting_vod_subtitle).setOnClickListener {
            LanguagePickerDialogFragment.newInstance(LanguagePickerDialogFragment.Type.SUBTITLE) {
                updateLanguageLabels(tvAudioValue, tvSubValue)
            }.show(parentFragmentManager, "SubtitleDialog")
        }

        // SettingsClickListener opens its subtitle customization dialog for any action it does
        // not list; 23 is the first such value.
        v.findViewById<View>(R.id.setting_vod_sub_style).setOnClickListener(SettingsClickListener(this, 23))

        // 9. Downloads configuration
        val tvMaxDownloads = v.findViewById<TextView>(R.id.tv_max_downloads_value)
        // Default 2 matches the value the dialog below falls back to when the key has never been
        // written.
        tvMaxDownloads?.text = SubtitlePrefs.prefs(requireContext()).getInt("max_concurrent_downloads", 2).toString()
        v.findViewById<View>(R.id.setting_max_downloads)?.setOnClickListener {
            val ctx = requireContext()
            val items = arrayOf("1", "2", "3", "5")
            val current = SubtitlePrefs.prefs(ctx).getInt("max_concurrent_downloads", 2)
            // indexOf gives -1 for a stored value that is not in the list. For example, 4 is
            // coerced to index 0, which preselects "1", while the default 2 gives index 1.
            val idx = items.indexOf(current.toString()).coerceAtLeast(0)
            androidx.appcompat.app.AlertDialog.Builder(ctx)
                .setTitle("Max Concurrent Downloads")
                .setSingleChoiceItems(items, idx) { dialog, which ->
                    val val_ = items[which].toInt()
                    // Saves the parsed number, so choosing "5" stores 5. The label then shows the
                    // chosen text directly, without reading prefs again.
                    SubtitlePrefs.prefs(ctx).edit().putInt("max_concurrent_downloads", val_).apply()
                    tvMaxDownloads?.text = items[which]
                    dialog.dismiss()
                }
                .show()
        }
        // Looked up as nullable. When the layout has no such switch the whole block is skipped,
        // and its row gets no click listener.
        val switchWifiOnly = v.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switch_wifi_only)
        if (switchWifiOnly != null) {
            // Default true, so the switch starts checked when the key has never been written.
            switchWifiOnly.isChecked = SubtitlePrefs.prefs(requireContext()).getBoolean("download_wifi_only", true)
            switchWifiOnly.setOnCheckedChangeListener { _, isChecked ->
                SubtitlePrefs.prefs(requireContext()).edit().putBoolean("download_wifi_only", isChecked).apply()
            }
            v.findViewById<View>(R.id.setting_wifi_only)?.setOnClickListener {
                switchWifiOnly.toggle()
            }
        }

        val tvVersion = v.findViewById<TextView>(R.id.tv_version)
        tvVersion.text = "Version 4.0.3 (59)"

        return v
    }

    /**
     * Parses the string as a URI and asks the system to view it. Any exception from startActivity,
     * such as having no app that can handle the URI, becomes a short error toast instead of
     * propagating.
     */
    fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, getString(R.string.msg_error_open_url), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Replaces the system clipboard's primary clip with a plain-text clip under the given label,
     * then confirms with a toast.
     */
    fun copyToClipboard(label: String, text: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, getString(R.string.msg_link_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * Deletes only the active profile's live channels, categories and EPG programs, sets the
     * reload flags and restarts MainActivity so loading runs again. -1 means no active
     * profile; nothing is deleted and a failure toast is shown.
     */
    private fun refreshChannels() {
        // This toast is shown before the profile check, so with no active profile it is followed
        // at once by the failure toast.
        Toast.makeText(context, getString(R.string.msg_refreshing_library), Toast.LENGTH_SHORT).show()
        
        val prefs = requireContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val activeProfileId = prefs.getLong("active_profile_id", -1L)
        
        if (activeProfileId != -1L) {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // This runs on Dispatchers.IO, so the DAO calls block a worker thread and not
                    // the main thread.
                    val dao = AppDatabase.getDatabase(requireContext()).contentDao()
                    
                    // Clear Live categories, Live channels, and EPG programs for the active profile
                    dao.deleteLiveChannelsByProfile(activeProfileId)
                    // If any delete throws, the later deletes and the flag writes below are
                    // skipped, and the catch shows the failure toast with the exception message.
                    dao.deleteLiveCategoriesByProfile(activeProfileId)
                    dao.deleteEpgProgramsByProfile(activeProfileId)
                    
                    // Mark next load state as fresh to initiate automatic re-download/login
                    prefs.edit()
                        .putBoolean("fresh_profile_needs_load", true)
                        .putBoolean("force_refresh_live_channels", true)
                        .apply()
                    
                    // Automatically re-trigger main flow
                    withContext(Dispatchers.Main) {
                        // The toast and the activity restart are made here on the main thread,
                        // after all deletes and the flag writes have been issued.
                        Toast.makeText(context, getString(R.string.msg_library_refreshed), Toast.LENGTH_SHORT).show()
                        (activity as? MainActivity)?.let { act ->
                            act.startActivity(Intent(act, MainActivity::class.java))
                            // The new MainActivity is started from the current one before it
                            // finishes.
                            act.finish()
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // The exception message is appended after a colon, as in "<failure text>:
                        // <message>". A null message is concatenated as the text "null".
                        Toast.makeText(context, getString(R.string.msg_refresh_failed) + ": " + e.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            Toast.makeText(context, getString(R.string.msg_refresh_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears only image and file caches, leaving the database and every preference store as they
     * are. clearDiskCache runs on the IO worker and clearMemory on the main thread, as Glide
     * requires. Any exception skips the remaining steps and shows the failure toast with its
     * message.
     */
    private fun clearCache() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Clear Glide cache
                Glide.get(requireContext()).clearDiskCache()
                withContext(Dispatchers.Main) {
                    Glide.get(requireContext()).clearMemory()
                }
                
                // Clear App Cache Directory
                requireContext().cacheDir?.let { deleteRecursively(it) }
                
                // The Boolean returned by deleteRecursively is not checked, so this success toast
                // appears even when some cache files could not be removed.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, getString(R.string.msg_cache_cleared), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, getString(R.string.msg_cache_clear_failed) + ": " + e.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Steps run in order: database, "app_prefs", Glide caches, cache directory, then the start
     * screen. Only "app_prefs" is cleared; the other preference stores are kept.
     */
    private fun clearData() {
        Toast.makeText(context, getString(R.string.msg_clearing_data), Toast.LENGTH_SHORT).show()
        // Every step runs on the IO worker, where clearAllTables and Glide's clearDiskCache block.
        // Preferences are cleared with commit(), which writes synchronously, so they are empty
        // before the Glide step starts.
        lifecycleScope.launch(Dispatchers.IO) {
            // An exception at any step skips the remaining steps and the start screen. Steps
            // already done are not undone.
            try {
                // 1. Wipe Database Cache
                AppDatabase.getDatabase(requireContext()).clearAllTables()
                
                // 2. Clear SharedPreferences and session fields
                requireContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    .edit().clear().commit()
                
                // 3. Clear Glide cache
                Glide.get(requireContext()).clearDiskCache()
                withContext(Dispatchers.Main) {
                    // clearMemory has to run on the main thread, so it is switched there between
                    // the disk and file steps.
                    Glide.get(requireContext()).clearMemory()
                }
                
                // 4. Cleanup cache directory files
                requireContext().cacheDir?.let { deleteRecursively(it) }
                
                withContext(Dispatchers.Main) {
                    // CLEAR_TASK together with NEW_TASK removes every activity in the task,
                    // including the one hosting this fragment, so SplashActivity becomes the only
                    // screen.
                    Toast.makeText(context, getString(R.string.msg_data_cleared), Toast.LENGTH_SHORT).show()
                    // Logged out status, return to the start screen
                    startActivity(Intent(requireContext(), SplashActivity::class.java).apply {
                        // NEW_TASK and CLEAR_TASK are set on the start intent started here.
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, getString(R.string.msg_data_clear_failed) + ": " + e.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Reads through the application context from "telsara_prefs". A missing or null value is
     * treated as "default". Codes not listed are shown upper-cased, e.g. "nl" shows "NL".
     */
    fun updateLanguageLabels(tvAudio: TextView?, tvSub: TextView?) {
        val ctx = requireContext()
        val prefs = ctx.applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        val audioCode = prefs.getString("vod_pref_audio_lang", "default") ?: "default"
        val subCode = prefs.getString("vod_pref_sub_lang", "default") ?: "default"

        if (tvAudio != null) {
            // Audio uses the same codes as subtitles except "off", which only the subtitle label
            // maps. A stored audio code of "off" therefore falls to the else branch and shows
            // "OFF".
            tvAudio.text = when (audioCode) {
                "default" -> getString(R.string.system_default)
                "en" -> getString(R.string.english)
                "ar" -> getString(R.string.arabic)
                "it" -> getString(R.string.italian)
                "fr" -> getString(R.string.french)
                "es" -> getString(R.string.spanish)
                "de" -> getString(R.string.german)
                "zh" -> getString(R.string.chinese)
                "ru" -> getString(R.string.russian)
                "hi" -> getString(R.string.hindi)
                "tr" -> getString(R.string.turkish)
                "pt" -> getString(R.string.portuguese)
                else -> audioCode.uppercase(Locale.ROOT)
            }
        }

        if (tvSub != null) {
            tvSub.text = when (subCode) {
                "default" -> getString(R.string.system_default)
                "off" -> getString(R.string.disabled_off)
                "en" -> getString(R.string.english)
                "ar" -> getString(R.string.arabic)
                "it" -> getString(R.string.italian)
                "fr" -> getString(R.string.french)
                "es" -> getString(R.string.spanish)
                "de" -> getString(R.string.german)
                "zh" -> getString(R.string.chinese)
                "ru" -> getString(R.string.russian)
                "hi" -> getString(R.string.hindi)
                "tr" -> getString(R.string.turkish)
                "pt" -> getString(R.string.portuguese)
                else -> subCode.uppercase(Locale.ROOT)
            }
        }
    }

    companion object {
        /**
         * Deletes depth-first, so each directory is already empty when its own delete() runs. For
         * example, cache/a.txt and cache/img/b.png are removed in the order a.txt, b.png, img,
         * then cache itself. The first child that fails returns false at once, leaving later
         * siblings and the parent in place. A path that is neither a directory nor a file, such as
         * one that does not exist, returns false.
         */
        fun deleteRecursively(fileOrDirectory: File): Boolean {
            return if (fileOrDirectory.isDirectory) {
                val children = fileOrDirectory.list()
                // list() returns null on an I/O error. The loop is then skipped, and delete() on a
                // directory that still has entries returns false.
                if (children != null) {
                    for (child in children) {
                        val success = deleteRecursively(File(fileOrDirectory, child))
                        if (!success) return false
                    }
                }
                fileOrDirectory.delete()
            } else if (fileOrDirectory.isFile) {
                fileOrDirectory.delete()
            } else {
                false
            }
        }
    }
}
