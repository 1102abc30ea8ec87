/*
 * Handles clicks on the settings screen by switching on one action code fixed at construction.
 * Depending on the code, it opens the membership screen, shows the language, theme, clear-data and
 * Telegram dialogs, starts an update check, refreshes or clears cached content, opens the website,
 * copies the downloader code, or builds the subtitle customization dialog. The subtitle dialog
 * wires its buttons to new instances of this same listener, and codes 7 to 15 and 17 to 20 each
 * write one fixed subtitle value into the "telsara_prefs" preferences. Most branches call
 * requireContext or requireActivity, which throw when the fragment is not attached, so clicks
 * should only arrive while the fragment is attached.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.channels.AppUpdater
import app.channels.ConfigManager
import app.channels.UpdateCheckCallback
import app.channels.UpdateGate
import com.telsara.app.MainActivity
import com.telsara.app.R
import com.telsara.app.api.UpdateApiService
import app.live.LiveRepository
import app.live.SchedulerHolder
import subtitles.SubtitlePrefs
import app.util.AppUtils
import app.util2.Helpers
import java.util.Locale

/**
 * Holds the fragment it acts on and the code that selects the branch in onClick. The same class
 * serves the settings rows and each style button inside the subtitle dialog, and every instance
 * carries one fixed code.
 */
class SettingsClickListener(
    val settingsFragment: SettingsFragment,
    val action: Int
) : View.OnClickListener {
    /**
     * Runs exactly one branch per click. Codes 0 to 6, 16, 21 and 22 match settings rows, and
     * codes 7 to 15 and 17 to 20 store subtitle styles. Any other code, including values above 22,
     * falls to the else branch, which opens the subtitle customization dialog.
     */
    override fun onClick(view: View) { when (action) {
        // View Membership
        0 -> {
            // activity is nullable, and the is-check is false for null. A detached fragment or a
            // host that is not MainActivity therefore does nothing.
            val host = settingsFragment.activity
            if (host is MainActivity) {
                host.showFragment(PremiumFragment(), true)
            }
        }
        // Language
        1 -> {
            // The display names here and the codes in langCodes line up index by index. The
            // checkedItem mapping below uses the same positions, so all three must be reordered
            // together.
            val langs = arrayOf(
                    settingsFragment.getString(R.string.english),
                    settingsFragment.getString(R.string.arabic),
                    settingsFragment.getString(R.string.french),
                    settingsFragment.getString(R.string.turkish),
                    settingsFragment.getString(R.string.portuguese),
                    settingsFragment.getString(R.string.spanish)
                )
            // Passed to OptionClickListener together with the current language.
            val langCodes = arrayOf("en", "ar", "fr", "tr", "pt", "es")
            val ctx = settingsFragment.requireContext()
            // The stored choice falls back to the device language when the key is missing, and the
            // elvis also covers a null stored value. Example: with no saved key on a device set to
            // German, this gives "de", which matches no branch below, so English (index 0) is
            // preselected.
            val currentLang = Helpers.getDefaultPreferences(ctx).getString(
                "Locale.Helper.Selected.Language",
                Locale.getDefault().language
            ) ?: Locale.getDefault().language
            // Maps the current code to its position in langs. Any code not listed, such as an
            // unsupported device language, preselects index 0.
            val checkedItem = when (currentLang) {
                "ar" -> 1
                "fr" -> 2
                "tr" -> 3
                "pt" -> 4
                "es" -> 5
                else -> 0
            }
            // The dialog preselects checkedItem. Each pick goes to OptionClickListener with code
            // 1, along with langCodes and the language active when the dialog opened.
            AlertDialog.Builder(
                    ctx,
                    R.style.AlertDialogTheme
                )
                .setTitle(settingsFragment.getString(R.string.select_language))
                .setSingleChoiceItems(langs, checkedItem, OptionClickListener(
                    langCodes,
                    currentLang,
                    settingsFragment,
                    1
                ))
                .show()
        }
        // Theme Selection
        2 -> {
            val themes = arrayOf(
                    settingsFragment.getString(R.string.theme_light),
                    settingsFragment.getString(R.string.theme_dark),
                    settingsFragment.getString(R.string.theme_system)
                )
            // Reads the process-wide default night mode. NO selects Light (0) and YES selects Dark
            // (1). Every other value, including follow-system and unspecified, selects System (2).
            val checkedItem = when (androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode()) {
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO -> 0
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES -> 1
                else -> 2
            }
            // Picks go to DialogClickListener4 with code 2. The same class receives code 1 for
            // clear data and code 0 for the Telegram menu, so these codes must stay distinct.
            AlertDialog.Builder(
                    settingsFragment.requireContext(),
                    R.style.AlertDialogTheme
                )
                .setTitle(settingsFragment.getString(R.string.title_select_theme))
                .setSingleChoiceItems(themes, checkedItem, DialogClickListener4(settingsFragment, 2))
                .show()
        }
        // Check for Updates
        3 -> {
            // The activity is used both to build the updater and as the context for the gate
            // check.
            val ctx = settingsFragment.requireActivity()
            val appUpdater = AppUpdater(ctx)
            // The gate result against the official download URL changes only the third argument
            // passed to UpdateCheckCallback. Both branches send the same checkUpdate request, with
            // the second argument true.
            val isLegitBuild = UpdateGate.enforceUpdateGate(
                ctx,
                AppUpdater.OFFICIAL_DOWNLOAD_URL
            )
            if (!isLegitBuild) {
                (SchedulerHolder.scheduler.value as UpdateApiService).checkUpdate()
                    .enqueue(UpdateCheckCallback(appUpdater, true, false))
            } else {
                (SchedulerHolder.scheduler.value as UpdateApiService).checkUpdate()
                    .enqueue(UpdateCheckCallback(appUpdater, true, true))
            }
        }
        // Refresh Channels & Movies/Series
        4 -> {
            // The toast appears before any cache is touched. The loads below report back later
            // through their callbacks.
            Toast.makeText(
                    settingsFragment.context,
                    settingsFragment.getString(R.string.msg_channels_refreshing),
                    Toast.LENGTH_SHORT
                ).show()
            // The repository cache is invalidated first and the AppUtils fields are reset next. By
            // the time the loads below start, no cached list, timestamp or key from the previous
            // fetch is left.
            LiveRepository.invalidateCache()
            // Also clear the static caches in AppUtils
            AppUtils.cachedMovies = null
            AppUtils.cachedSeries = null
            AppUtils.cachedCategories = null
            AppUtils.cachedEpg = null
            AppUtils.cachedLive = null
            AppUtils.cacheTime = 0L
            AppUtils.cacheKey = null
            // A fresh repository instance does the reload. Categories are handed to
            // SwitchedBinaryFunction with code 1, and channels to UiCallback with code 4 and the
            // fragment.
            val repo = LiveRepository()
            repo.loadCategories(
                false
            ) { categories, error -> SwitchedBinaryFunction(1)(categories, error) }
            repo.loadChannels(
                false,
                UiCallback(4, settingsFragment)
            )
        }
        // Clear Cache
        5 -> {
            try {
                // context is nullable here, so a detached fragment makes this branch do nothing
                // and show no toast.
                val cacheDir = settingsFragment.context?.cacheDir
                cacheDir?.let { dir ->
                    if (dir.isDirectory) {
                        // The success toast appears only when the cache path is a directory.
                        // Otherwise the branch ends silently.
                        SettingsFragment.deleteRecursively(dir)
                        Toast.makeText(
                                settingsFragment.context,
                                settingsFragment.getString(R.string.msg_cache_cleared),
                                Toast.LENGTH_SHORT
                            ).show()
                    }
                }
            } catch (e: Exception) { e.printStackTrace()
                // Any exception from the delete or from the success toast lands here. It is logged
                // with its stack trace and reported with an error toast.
                Toast.makeText(
                        settingsFragment.context,
                        settingsFragment.getString(R.string.msg_error_clearing_cache),
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
        // Clear Data
        6 -> {
            // Nothing is cleared at this point. The positive button hands code 1 to
            // DialogClickListener4, and Cancel passes a null listener, which only dismisses the
            // dialog.
            AlertDialog.Builder(
                    settingsFragment.requireContext(),
                    R.style.AlertDialogTheme
                )
                .setTitle(settingsFragment.getString(R.string.title_clear_data))
                .setMessage(settingsFragment.getString(R.string.msg_confirm_clear_data))
                .setPositiveButton(settingsFragment.getString(R.string.action_clear), DialogClickListener4(settingsFragment, 1))
                .setNegativeButton(settingsFragment.getString(R.string.action_cancel), null)
                .show()
        }
        // Website link
        16 -> {
            val defaultUrl = "https://tv-portal.example/"
            val rawUrl = ConfigManager.websiteUrl
            // An empty or unset configured URL falls back to the built-in default.
            val websiteUrl = if (rawUrl.isNullOrEmpty()) defaultUrl else rawUrl
            // Because of the fallback above, openUrl always receives a non-empty string.
            settingsFragment.openUrl(websiteUrl)
        }
        // Telegram support selection
        21 -> {
            val ctx = settingsFragment.requireContext()
            // The two items are handled by DialogClickListener4 with code 0, which receives the
            // tapped index: 0 for the open entry and 1 for the copy-link entry.
            AlertDialog.Builder(ctx, R.style.AlertDialogTheme)
                .setTitle(settingsFragment.getString(R.string.title_telegram))
                .setItems(
                    arrayOf(
                        settingsFragment.getString(R.string.action_open_telegram),
                        settingsFragment.getString(R.string.action_copy_link)
                    ),
                    DialogClickListener4(settingsFragment, 0)
                )
                .setNegativeButton(settingsFragment.getString(R.string.action_cancel), null)
                .show()
        }
        // Copy downloader code
        22 -> {
            val label = settingsFragment.getString(R.string.title_downloader_code)
            val defaultCode = "0000000"
            val rawCode = ConfigManager.downloaderCode
            // An empty or unset configured code falls back to the built-in default before it is
            // copied.
            val activatorCode = if (rawCode.isNullOrEmpty()) defaultCode else rawCode
            // The label and the configured code, or its fallback, are passed to the fragment's
            // clipboard helper.
            settingsFragment.copyToClipboard(label, activatorCode)
        }
        // Subtitle Font & Style Overrides
        // Font styling
        7 -> {
            // Codes 7 to 15 and 17 to 20 share one pattern. Each opens the private "telsara_prefs"
            // file through the application context and writes one fixed value with apply, which
            // saves asynchronously. Code 7 writes "default" to the same key that codes 11 to 13
            // set to other family names.
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putString(
                    "vod_sub_font_family",
                    "default"
                ).apply()
        }
        // Edge type modes
        8 -> {
            // Codes 8, 9 and 10 store edge types 0, 1 and 2 under one key. In the subtitle dialog
            // they are wired to the none, outline and shadow buttons, in that order.
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putInt(
                    "vod_sub_edge_type",
                    0
                ).apply()
        }
        9 -> {
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putInt(
                    "vod_sub_edge_type",
                    1
                ).apply()
        }
        10 -> {
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putInt(
                    "vod_sub_edge_type",
                    2
                ).apply()
        }
        // Font family category selections
        11 -> {
            // Codes 11, 12 and 13 replace the family written by code 7 with sans-serif, serif and
            // monospace, the generic Android family names.
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putString(
                    "vod_sub_font_family",
                    "sans-serif"
                ).apply()
        }
        12 -> {
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putString(
                    "vod_sub_font_family",
                    "serif"
                ).apply()
        }
        13 -> {
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putString(
                    "vod_sub_font_family",
                    "monospace"
                ).apply()
        }
        // Font color category selections
        14 -> {
            // Codes 14, 15 and 17 to 20 store a full ARGB color int. All of these constants are
            // fully opaque, and text opacity is kept separately through its seek bar.
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putInt(
                    "vod_sub_color",
                    android.graphics.Color.WHITE
                ).apply()
        }
        15 -> {
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putInt(
                    "vod_sub_color",
                    android.graphics.Color.YELLOW
                ).apply()
        }
        // Code 16 belongs to the website branch, so the color codes skip it and continue at 17.
        17 -> {
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putInt(
                    "vod_sub_color",
                    android.graphics.Color.CYAN
                ).apply()
        }
        18 -> {
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putInt(
                    "vod_sub_color",
                    android.graphics.Color.GREEN
                ).apply()
        }
        19 -> {
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putInt(
                    "vod_sub_color",
                    android.graphics.Color.RED
                ).apply()
        }
        20 -> {
            val appCtx = settingsFragment.requireContext().applicationContext
            val prefs = appCtx.getSharedPreferences(
                    "telsara_prefs",
                    android.content.Context.MODE_PRIVATE
                )
            prefs.edit().putInt(
                    "vod_sub_color",
                    android.graphics.Color.BLUE
                ).apply()
        }
        // Subtitle Settings Launcher
        else -> {
            // The dialog is rebuilt on every click of the launcher row, so each opening reads the
            // current preferences afresh.
            val ctx = settingsFragment.requireContext()
            val subDialog = Dialog(ctx)
            // Feature id 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView,
            // which is why it comes first.
            subDialog.requestWindowFeature(1)
            subDialog.setCancelable(true)
            subDialog.setCanceledOnTouchOutside(true)
            subDialog.setContentView(R.layout.dialog_subtitle_customization)
            
            // Set dialog properties
            if (subDialog.window != null) {
                // A transparent window background removes the default dialog frame, so only the
                // layout's own drawing shows.
                subDialog.window?.setBackgroundDrawable(
                    ColorDrawable(
                        Color.TRANSPARENT
                    )
                )
                val params = subDialog.window?.attributes
                // Starts as false, so any failure in the mode lookup falls back to the phone
                // width.
                var isTelevisionDevice = false
                try {
                    val uiModeManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                        isTelevisionDevice = true
                    }
                } catch (_: Exception) {}
                
                val screenWidth = settingsFragment.resources.displayMetrics.widthPixels.toFloat()
                // Width is a fraction of the screen: 48% on a television and 88% otherwise.
                // Example: a 1920 px TV screen gives 921 px, and a 1080 px phone screen gives 950
                // px after truncation.
                params?.width = (screenWidth * if (isTelevisionDevice) 0.48f else 0.88f).toInt()
                // -2 is WRAP_CONTENT, so the height follows the dialog's content.
                params?.height = -2
                subDialog.window?.attributes = params
                subDialog.window?.setGravity(Gravity.CENTER)
            }
            
            // Connect the style controls; each one stores its choice in the preferences
            subDialog.findViewById<View>(R.id.btn_font_default)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 7
                )
            )
            
            subDialog.findViewById<View>(R.id.btn_font_sans)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 11
                )
            )
            
            subDialog.findViewById<View>(R.id.btn_font_serif)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 12
                )
            )
            
            subDialog.findViewById<View>(R.id.btn_font_mono)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 13
                )
            )
            
            val sizeSeek = subDialog.findViewById<SeekBar>(R.id.seek_text_size)
            val sizeVal = subDialog.findViewById<TextView>(R.id.tv_size_val)
            val currentSize = SubtitlePrefs.textScale(settingsFragment.requireContext())
            // Progress holds the text scale minus 0.5, as a percent clamped to 0..250, so scales
            // from 0.5 to 3.0 fit on the bar. Example: a scale of 1.2 gives progress 70, while the
            // label shows 120%.
            sizeSeek?.progress = ((currentSize - 0.5f) * 100f).toInt().coerceIn(0, 250)
            sizeVal?.let { it.text = "${(currentSize * 100).toInt()}%" }
            // Each seek bar gets its own listener code along with its value label: 3 for size, 0
            // for text opacity, 1 for background and 2 for position. These codes must stay
            // distinct.
            sizeSeek?.setOnSeekBarChangeListener(SettingsSeekBarListener(
                sizeVal,
                settingsFragment,
                3
            ))
            
            subDialog.findViewById<View>(R.id.btn_color_white)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 14
                )
            )
            subDialog.findViewById<View>(R.id.btn_color_yellow)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 15
                )
            )
            subDialog.findViewById<View>(R.id.btn_color_cyan)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 17
                )
            )
            subDialog.findViewById<View>(R.id.btn_color_green)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 18
                )
            )
            subDialog.findViewById<View>(R.id.btn_color_red)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 19
                )
            )
            subDialog.findViewById<View>(R.id.btn_color_blue)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 20
                )
            )
            
            val textOpacitySeek = subDialog.findViewById<SeekBar>(R.id.seek_text_opacity)
            val textOpacityVal = subDialog.findViewById<TextView>(R.id.tv_opacity_val)
            val currentTextOp = SubtitlePrefs.textOpacity(settingsFragment.requireContext())
            // Opacity is a 0..1 fraction shown as a percent. Example: 0.8 gives progress 80 and
            // the label 80%. Out-of-range values are clamped on the bar but not in the label.
            textOpacitySeek?.progress = (100 * currentTextOp).toInt().coerceIn(0, 100)
            textOpacityVal?.let { it.text = "${(currentTextOp * 100).toInt()}%" }
            textOpacitySeek?.setOnSeekBarChangeListener(SettingsSeekBarListener(
                textOpacityVal,
                settingsFragment,
                0
            ))
            
            subDialog.findViewById<View>(R.id.btn_edge_none)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 8
                )
            )
            
            subDialog.findViewById<View>(R.id.btn_edge_outline)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 9
                )
            )
            
            subDialog.findViewById<View>(R.id.btn_edge_shadow)?.setOnClickListener(
                SettingsClickListener(
                    settingsFragment,
                    action = 10
                )
            )
            
            val bgSeek = subDialog.findViewById<SeekBar>(R.id.seek_bg_opacity)
            val bgVal = subDialog.findViewById<TextView>(R.id.tv_bg_opacity_val)
            val currentBg = SubtitlePrefs.backgroundOpacity(settingsFragment.requireContext())
            // Background opacity uses the same fraction-to-percent mapping as text opacity.
            bgSeek?.progress = (100 * currentBg).toInt().coerceIn(0, 100)
            bgVal?.let { it.text = "${(currentBg * 100).toInt()}%" }
            bgSeek?.setOnSeekBarChangeListener(SettingsSeekBarListener(
                bgVal,
                settingsFragment,
                1
            ))
            
            val offsetSeek = subDialog.findViewById<SeekBar>(R.id.seek_position_offset)
            val offsetVal = subDialog.findViewById<TextView>(R.id.tv_position_val)
            val currentOffset = SubtitlePrefs.positionOffset(settingsFragment.requireContext())
            // The offset is already an integer percent, so it becomes the progress directly after
            // clamping to 0..100. The label shows the unclamped value, so 120 gives progress 100
            // and a 120% label.
            offsetSeek?.progress = currentOffset.coerceIn(0, 100)
            offsetVal?.let { it.text = "${currentOffset}%" }
            offsetSeek?.setOnSeekBarChangeListener(SettingsSeekBarListener(
                offsetVal,
                settingsFragment,
                2
            ))
            
            // The show listener is attached before show so that it runs for this first display. It
            // receives the dialog and code 2.
            subDialog.setOnShowListener(DialogShowListener(subDialog, 2))
            subDialog.show()
        }
    }}
}
