/*
 * Builds a settings panel for the player as a Dialog docked to the right edge, then shows it.
 * Calling the method again while the panel is open does one of two things: it closes the panel if
 * the same tab is asked for, or it passes the new tab to the stored controller. So only one such
 * panel is built at a time. The tab click listeners, the focus listener, the controller, the
 * adapter and the show listener all share one mutable active-tab cell and one options list. The
 * subtitle-style controls are seeded from SubtitlePrefs before their listeners attach. The options
 * are filled, and the dismiss and show listeners are set, before show() is called.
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
import android.view.Window
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import kotlin.jvm.internal.Ref
import prefs.SubtitlePrefs

@UnstableApi class VodPlayerActivity : AppCompatActivity() {

    /**
     * Holds the panel dialog built by showQualityDialog. Whether it is showing decides if a call
     * toggles the panel or builds a new one.
     */
    var brightnessDialog: Dialog? = null
    /**
     * showQualityDialog dismisses this and subtitleDialog before building its own panel.
     */
    var settingsDialog: Dialog? = null

    var subtitleDialog: Dialog? = null

    /**
     * Set to the panel's sync offset label each time the panel is built.
     */
    var subtitleOffsetView: TextView? = null

    /**
     * Created along with the panel's views. When the panel is already showing on another tab, the
     * requested tab is passed to its invoke.
     */
    var qualityChangeHandler: PlayerController? = null

    /**
     * The tab the panel was last built with, compared against the requested tab on re-entry.
     */
    var currentTab: PanelTab? = null

    var exoPlayer: ExoPlayer? = null

    /**
     * Passed through formatOffsetSeconds to give the sync label its starting text.
     */
    var currentPositionMs: Int = 0

    var subtitleTracks: Any? = null

    var playbackRate = 1.0f

    fun showQualityDialog(tab: PanelTab) {

        // Without a player nothing is built, because the adapter, controller and listeners all
        // take it as a non-null value.
        val player = exoPlayer ?: return
        // Re-entry while showing: asking for the same tab closes the panel, and asking for a
        // different tab switches in place without rebuilding.
        if (brightnessDialog?.isShowing == true) {
            if (currentTab == tab) {
                brightnessDialog?.dismiss()
            } else {
                qualityChangeHandler?.invoke(tab)
            }
            return
        }
        // Closes any other player dialog so that it does not sit over or under the new panel.
        settingsDialog?.dismiss()
        subtitleDialog?.dismiss()

        val dialog = Dialog(this)
        // Stored before show() so that a second call made while this panel is open takes the
        // toggle path above.
        brightnessDialog = dialog
        currentTab = tab

        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_quality_selection)

        val window = dialog.window
        // If the dialog has no window, sizing and placement are skipped and the dialog keeps its
        // default layout.
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val dm = resources.displayMetrics
            val params = window.attributes

            // Any failure while reading the UI mode is treated as not a TV, so sizing falls back
            // to the screen-width rules.
            val isTV = try {
                val uiManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                uiManager != null && uiManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            } catch (e: Exception) {
                false
            }

            // Example: a 1920 px wide TV gives 864 px; a tablet (smallest width of at least 600
            // dp) 1600 px wide gives 880 px; a 1080 px phone gives 918 px.
            val widthRatio = when {
                isTV -> 0.45f
                resources.configuration.smallestScreenWidthDp >= 600 -> 0.55f
                else -> 0.85f
            }

            params.width = (dm.widthPixels * widthRatio).toInt()
            // Full height combined with END gravity makes the panel sit as a side drawer.
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = params
            window.setGravity(Gravity.END)
            window.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
        }

        val tabAudio = dialog.findViewById<View>(R.id.tab_audio)
        val tabSubtitles = dialog.findViewById<View>(R.id.tab_subtitles)
        val tabQuality = dialog.findViewById<View>(R.id.tab_quality)
        val tabSubtitleStyle = dialog.findViewById<View>(R.id.tab_subtitle_style)
        val rvQualityOptions = dialog.findViewById<RecyclerView>(R.id.rv_quality_options)
        val layoutSubtitleStyling = dialog.findViewById<View>(R.id.layout_subtitle_styling)
        val layoutListContainer = dialog.findViewById<View>(R.id.layout_list_container)
        val layoutTopSubtitleSync = dialog.findViewById<View>(R.id.layout_top_subtitle_sync)
        val tvTopSyncOffset = dialog.findViewById<TextView>(R.id.tv_top_sync_offset)
        val btnTopSyncM500 = dialog.findViewById<View>(R.id.btn_top_sync_m500)
        val btnTopSyncM100 = dialog.findViewById<View>(R.id.btn_top_sync_m100)
        val btnTopSyncReset = dialog.findViewById<View>(R.id.btn_top_sync_reset)
        val btnTopSyncP100 = dialog.findViewById<View>(R.id.btn_top_sync_p100)
        val btnTopSyncP500 = dialog.findViewById<View>(R.id.btn_top_sync_p500)

        // Kept on the activity so that code outside this method can reach the same label the sync
        // buttons update.
        this.subtitleOffsetView = tvTopSyncOffset
        tvTopSyncOffset?.text = formatOffsetSeconds(currentPositionMs.toLong())

        // The integer chooses which sync action the shared listener class runs; all five buttons
        // write to the same label.
        btnTopSyncM500?.setOnClickListener(SubtitleSyncClickListener(0, tvTopSyncOffset, this))
        btnTopSyncM100?.setOnClickListener(SubtitleSyncClickListener(1, tvTopSyncOffset, this))
        btnTopSyncReset?.setOnClickListener(SubtitleSyncClickListener(2, tvTopSyncOffset, this))
        btnTopSyncP100?.setOnClickListener(SubtitleSyncClickListener(3, tvTopSyncOffset, this))
        btnTopSyncP500?.setOnClickListener(SubtitleSyncClickListener(4, tvTopSyncOffset, this))

        // One mutable cell shared by every listener, the adapter and the controller, so a tab
        // change made through any one of them is seen by all the others.
        val activeTabRef = Ref.ObjectRef<PanelTab>().apply { element = tab }
        // The adapter receives this same list instance, so the later population step and the
        // listeners change what it holds.
        val optionsList = mutableListOf<PlayerOption>()
        val optionsAdapter = OptionsAdapter(optionsList, this, activeTabRef, player, dialog)
        rvQualityOptions.layoutManager = LinearLayoutManager(this)
        rvQualityOptions.adapter = optionsAdapter

        this.qualityChangeHandler = PlayerController(tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, layoutListContainer, layoutSubtitleStyling, layoutTopSubtitleSync, tvTopSyncOffset, player, rvQualityOptions, optionsAdapter, this, optionsList, activeTabRef)

        // The final index, 0 to 3, tells each listener instance which of the four tabs it is
        // attached to.
        tabAudio?.setOnClickListener(TabClickListener(activeTabRef, this, tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, optionsList, player, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, optionsAdapter, tvTopSyncOffset, 0))
        tabSubtitles?.setOnClickListener(TabClickListener(activeTabRef, this, tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, optionsList, player, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, optionsAdapter, tvTopSyncOffset, 1))
        tabQuality?.setOnClickListener(TabClickListener(activeTabRef, this, tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, optionsList, player, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, optionsAdapter, tvTopSyncOffset, 2))
        tabSubtitleStyle?.setOnClickListener(TabClickListener(activeTabRef, this, tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, optionsList, player, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, optionsAdapter, tvTopSyncOffset, 3))

        // A single listener instance is shared by all four tabs.
        val focusListener = FocusChangeListener(tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, layoutListContainer, layoutSubtitleStyling, layoutTopSubtitleSync, tvTopSyncOffset, player, rvQualityOptions, optionsAdapter, this, optionsList, activeTabRef)
        tabAudio?.onFocusChangeListener = focusListener
        tabSubtitles?.onFocusChangeListener = focusListener
        tabQuality?.onFocusChangeListener = focusListener
        tabSubtitleStyle?.onFocusChangeListener = focusListener

        // Qui vengono inizializzati tutti i controlli interattivi dello stile della didascalia
        dialog.findViewById<View>(R.id.dialog_btn_font_default)?.setOnClickListener(PlayerClickListener(this, 18))
        dialog.findViewById<View>(R.id.dialog_btn_font_sans)?.setOnClickListener(PlayerClickListener(this, 19))
        dialog.findViewById<View>(R.id.dialog_btn_font_serif)?.setOnClickListener(PlayerClickListener(this, 20))
        dialog.findViewById<View>(R.id.dialog_btn_font_mono)?.setOnClickListener(PlayerClickListener(this, 21))

        // Text size maps to the bar as progress = (size − 0.5) × 100, clamped to 0–250. A size of
        // 1.0 gives progress 50 and a label of "100%"; 0.5 gives 0.
        val seekTextSize = dialog.findViewById<SeekBar>(R.id.dialog_seek_text_size)
        val tvSizeVal = dialog.findViewById<TextView>(R.id.dialog_tv_size_val)
        val curSize = SubtitlePrefs.getTextSize(this)
        seekTextSize?.progress = ((curSize - 0.5f) * 100).toInt().coerceIn(0, 250)
        tvSizeVal?.let { TextViewUtils.setPercentText((curSize * 100).toInt(), "%", it) }
        // The first argument picks which preference the shared seek listener updates: 0 text size,
        // 1 text opacity, 2 background opacity, 3 position.
        seekTextSize?.setOnSeekBarChangeListener(SeekBarListener(0, tvSizeVal, this))

        dialog.findViewById<View>(R.id.dialog_color_white)?.setOnClickListener(PlayerClickListener(this, 22))
        dialog.findViewById<View>(R.id.dialog_color_yellow)?.setOnClickListener(PlayerClickListener(this, 23))
        dialog.findViewById<View>(R.id.dialog_color_cyan)?.setOnClickListener(PlayerClickListener(this, 24))
        dialog.findViewById<View>(R.id.dialog_color_green)?.setOnClickListener(PlayerClickListener(this, 25))
        dialog.findViewById<View>(R.id.dialog_color_red)?.setOnClickListener(PlayerClickListener(this, 26))
        dialog.findViewById<View>(R.id.dialog_color_blue)?.setOnClickListener(PlayerClickListener(this, 27))

        val seekTextOpacity = dialog.findViewById<SeekBar>(R.id.dialog_seek_text_opacity)
        val tvOpacityVal = dialog.findViewById<TextView>(R.id.dialog_tv_opacity_val)
        val curTextOpacity = SubtitlePrefs.getTextOpacity(this)
        // An opacity of 0.8 gives progress 80 and "80%". The bar is clamped to 0–100, but the
        // label shows the stored value unclamped.
        seekTextOpacity?.progress = (curTextOpacity * 100).toInt().coerceIn(0, 100)
        tvOpacityVal?.let { TextViewUtils.setPercentText((curTextOpacity * 100).toInt(), "%", it) }
        seekTextOpacity?.setOnSeekBarChangeListener(SeekBarListener(1, tvOpacityVal, this))

        dialog.findViewById<View>(R.id.dialog_bg_none)?.setOnClickListener(PlayerClickListener(this, 28))
        // Outline and shadow use their own listener class with codes 1 and 0, while "none" goes
        // through the shared click listener.
        dialog.findViewById<View>(R.id.dialog_bg_outline)?.setOnClickListener(SubtitleEdgeClickListener(this, 1))
        dialog.findViewById<View>(R.id.dialog_bg_shadow)?.setOnClickListener(SubtitleEdgeClickListener(this, 0))

        val seekBgOpacity = dialog.findViewById<SeekBar>(R.id.dialog_seek_bg_opacity)
        val tvBgOpacityVal = dialog.findViewById<TextView>(R.id.dialog_tv_bg_opacity_val)
        val curBgOpacity = SubtitlePrefs.getBackgroundOpacity(this)
        seekBgOpacity?.progress = (curBgOpacity * 100).toInt().coerceIn(0, 100)
        tvBgOpacityVal?.let { TextViewUtils.setPercentText((curBgOpacity * 100).toInt(), "%", it) }
        seekBgOpacity?.setOnSeekBarChangeListener(SeekBarListener(2, tvBgOpacityVal, this))

        val seekPosOffset = dialog.findViewById<SeekBar>(R.id.dialog_seek_position_offset)
        val tvPosVal = dialog.findViewById<TextView>(R.id.dialog_tv_position_val)
        val curPosOffset = SubtitlePrefs.getPositionOffset(this)
        // The position offset is stored as an integer percent and used as progress directly; only
        // the bar is clamped, not the label.
        seekPosOffset?.progress = curPosOffset.coerceIn(0, 100)
        tvPosVal?.let { TextViewUtils.setPercentText(curPosOffset, "%", it) }
        seekPosOffset?.setOnSeekBarChangeListener(SeekBarListener(3, tvPosVal, this))

        // Fills the options list for the starting tab before the dialog is shown.
        populateOptions(optionsList, player, tabAudio, activeTabRef, tabSubtitles, tabQuality, tabSubtitleStyle, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, this, optionsAdapter, tvTopSyncOffset)

        // The dismiss listener receives the sync label and this dialog instance.
        dialog.setOnDismissListener(DialogDismissListener(this, tvTopSyncOffset, dialog))

        // The show listener is given the requested tab along with the shared cell, so it can apply
        // the starting tab once the window is visible.
        dialog.setOnShowListener(DialogShowListener(tab, activeTabRef, this, tabAudio, tabSubtitles, tabQuality, tabSubtitleStyle, optionsList, player, layoutListContainer, rvQualityOptions, layoutSubtitleStyling, layoutTopSubtitleSync, optionsAdapter, tvTopSyncOffset))

        dialog.show()
    }
}
