/*
 * Plays a vertically swiped list of episode stream URLs, read from the shared PlaybackState, with
 * a single ExoPlayer that is moved onto whichever ViewPager2 page is selected. onCreate reads the
 * list and builds the pager, the page-change callback and the player, in that order. Each page
 * selection detaches the player from the old page, attaches it to the new one and reloads the
 * media. Timers on the main thread hide the controls after 5 seconds and refresh the seek bars on
 * the pages every 500 ms. Key handling, the settings drawer, picture-in-picture and subtitle
 * styling all read the same currentIndex, controlsVisible and settingsDialog state.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.TimeBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.telsara.app.R
import com.telsara.app.util.AnalyticsHelper
import java.util.Locale
import java.util.concurrent.TimeUnit
import androidx.lifecycle.lifecycleScope
import com.telsara.app.providers.Episode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import playback.PlaybackState
import subtitles.SubtitlePrefs

/**
 * Needed because the class uses media3 APIs marked unstable, such as the OkHttp data source
 * factory, DefaultLoadControl and the subtitle view styling calls.
 */
@UnstableApi
class ShortsPlayerActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after the episode list is known to be non-empty. The key handler,
     * the runnables and the holder lookups all read it, so none of them may run before that point.
     */
    lateinit var viewPager: ViewPager2
    /**
     * Null until onCreate builds it and again after onDestroy releases it. Every use goes through
     * a null check or a safe call, so late callbacks return early.
     */
    var player: ExoPlayer? = null
    /**
     * Holds the OkHttp data source factory that the player's media source factory wraps. It is set
     * once, when the player is built.
     */
    internal var okHttpFactory: OkHttpDataSource.Factory? = null
    /**
     * Starts from the "init_episode" extra and then follows onPageSelected. It is the bound for
     * the previous and next checks and the adapter position used to find the current page holder.
     */
    var currentIndex = 0

    private var vodTitle: String? = null
    private var movieUrl: String? = null

    /**
     * Computed once, on first use. The safe cast yields null if the service is missing, and null
     * compared with the television mode type gives false.
     */
    private val tvDeviceCheck = lazy {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
    private val isTvDevice: Boolean get() = tvDeviceCheck.value

    /**
     * The series' episodes in page order, so page position N plays episodes[N]. An episode's data
     * is the provider's load data, whose stream loadEpisode resolves.
     */
    internal var episodes: List<Episode> = emptyList()
    /**
     * The hide timer and the progress loop have separate handlers, so removing callbacks from one
     * never cancels the other. Both run on the main looper, so their callbacks may touch views.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    @JvmField val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Walks every attached page; the only child of ViewPager2 is its RecyclerView. It pushes the
     * player's duration and position into each page's embedded seek bar, then reposts itself every
     * 500 ms until onPause or onDestroy removes it.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            val p = player ?: return
            val dur = p.duration
            val pos = p.currentPosition
            for (i in 0 until viewPager.childCount) {
                val rv = viewPager.getChildAt(i) as? RecyclerView ?: continue
                for (j in 0 until rv.childCount) {
                    val holder = rv.getChildViewHolder(rv.getChildAt(j)) as? EpisodePageViewHolder ?: continue
                    val seekBar = holder.overlay.findViewById<SeekBar>(R.id.embed_seek_bar_pager) ?: continue
                    // The duration is negative while it is unknown, so the bars are left untouched
                    // then. A 95,000 ms episode at 12,000 ms sets max 95000 and progress 12000.
                    if (dur > 0) {
                        seekBar.max = dur.toInt()
                        seekBar.progress = pos.toInt()
                    }
                }
            }
            progressHandler.postDelayed(this, 500)
        }
    }
    /**
     * Always posted with a 5000 ms delay. Each caller removes any pending copy first, so at most
     * one hide is queued.
     */
    private val hideControlsRunnable = Runnable { hideControls(false) }
    /**
     * Starts true because the layout shows the bars at launch. hideControls and showControls
     * switch it, and the key handler reads it to decide whether a key only reveals the controls.
     */
    private var controlsVisible = true
    private var pendingRestore = false
    /**
     * Read by the page-change callback as the new page's playWhenReady, and by the player listener
     * to ignore state changes.
     */
    private var isActive = true
    /**
     * Index into sources that the SOURCE tab marks as selected.
     */
    var selectedSourceIndex = 0
    internal var loadJob: Job? = null

    /**
     * Rows for the SOURCE tab of the settings drawer. When it is empty, the tab shows a "No
     * sources available" header instead.
     */
    val sources = mutableListOf<ShortSource>()

    /**
     * An open settings drawer takes the first back press. Only when no drawer is showing does back
     * reach the default handling, which finishes the activity.
     */
    @android.annotation.SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if (settingsDialog?.isShowing == true) {
            settingsDialog?.dismiss()
            return
        }

        super.onBackPressed()
    }

    /**
     * Only key-down events are handled here; key-ups pass straight to the default dispatch.
     * Precedence runs as follows: an open drawer, then BACK, then channel, page and media keys,
     * then waking hidden controls, then D-pad handling that depends on which view has focus.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        // If dialog is showing, let the dialog handle focus movements
        // but catch the BACK key to dismiss the dialog
        if (settingsDialog?.isShowing == true) {
            // While the drawer is open, non-BACK keys go to the default dispatch so the dialog can
            // move focus between its tabs and rows.
            if (event.keyCode != KeyEvent.KEYCODE_BACK) {
                return super.dispatchKeyEvent(event)
            }
            settingsDialog?.dismiss()
            return true
        }

        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // On TV, BACK first hides visible controls
            if (isTvDevice && controlsVisible) {
                hideControls(true)
                return true
            }
            onBackPressed()
            return true
        }

        // Channel keys change the page only within bounds. They are consumed even at the first or
        // last episode, so nothing else sees them.
        if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            if (currentIndex > 0) viewPager.currentItem = currentIndex - 1
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (currentIndex < episodes.size - 1) viewPager.currentItem = currentIndex + 1
            return true
        }

        // Raw key codes are matched against their standard values. Every branch consumes the key,
        // even when no player exists.
        when (event.keyCode) {
            92 -> { // KEYCODE_PAGE_UP
                if (currentIndex > 0) viewPager.currentItem = currentIndex - 1
                return true
            }
            93 -> { // KEYCODE_PAGE_DOWN
                if (currentIndex < episodes.size - 1) viewPager.currentItem = currentIndex + 1
                return true
            }
            89 -> { // KEYCODE_MEDIA_REWIND
                seekBy(-10000L)
                return true
            }
            90 -> { // KEYCODE_MEDIA_FAST_FORWARD
                seekBy(10000L)
                return true
            }
            85 -> { // KEYCODE_MEDIA_PLAY_PAUSE
                // With no player, the play/pause key is still consumed and nothing happens.
                val p = player ?: return true
                if (p.isPlaying) p.pause() else p.play()
                return true
            }
            126 -> { // KEYCODE_MEDIA_PLAY
                player?.play()
                return true
            }
            127 -> { // KEYCODE_MEDIA_PAUSE
                player?.pause()
                return true
            }
        }

        // When the controls are hidden, any remaining key only reveals them and is consumed. The
        // first press therefore never also seeks or changes the page.
        if (!controlsVisible) {
            showControls()
            return true
        }

        // The controls are already visible, so this only restarts the 5-second hide timer before
        // the key is acted on.
        showControls()

        // -1 stands for no focused view and is in none of the ID sets, so it falls into the player
        // branch.
        val rawFocusId = currentFocus?.id ?: -1
        val isControlFocused = CONTROL_IDS.contains(rawFocusId)
        val isProgressFocused = rawFocusId == androidx.media3.ui.R.id.exo_progress

        // Focus is not on a control, so the D-pad acts on the player itself.
        if (!isControlFocused && !isProgressFocused) {
            // On TV, arrow keys on the player move focus to the progress bar
            if (isTvDevice && controlsVisible) {
                // showControls has just made controlsVisible true. On TV every arrow key therefore
                // ends here and moves focus to the progress bar. The paging and seeking cases
                // below run only on non-TV devices.
                val isDirectional = event.keyCode in listOf(
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT
                )
                if (isDirectional) {
                    val progressBar = findViewById<View>(androidx.media3.ui.R.id.exo_progress)
                    progressBar?.requestFocus()
                    return true
                }
            }

            // ENTER toggles playback on every device before the D-pad cases are checked.
            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                togglePlayPause()
                return true
            }

            // Non-TV D-pad: up and down change the episode within bounds, left and right seek by
            // 10 seconds, and center toggles playback.
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (currentIndex > 0) viewPager.currentItem = currentIndex - 1
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (currentIndex < episodes.size - 1) viewPager.currentItem = currentIndex + 1
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    seekBy(-10000L)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    seekBy(10000L)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    togglePlayPause()
                    return true
                }
            }
        } else {
            // Focus is on a control. Only the edge moves and the progress-bar click are taken
            // here; everything else falls through so the framework can move focus and click
            // buttons.
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Up from the top bar goes to the previous episode
                    if (rawFocusId in TOP_BAR_IDS && currentIndex > 0) {
                        viewPager.currentItem = currentIndex - 1
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Down from the bottom bar goes to the next episode
                    if (rawFocusId in BOTTOM_BAR_IDS && currentIndex < episodes.size - 1) {
                        viewPager.currentItem = currentIndex + 1
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // CENTER or ENTER on the progress bar toggles playback. On a button it falls
                    // through, and the button receives the click.
                    if (isProgressFocused) {
                        togglePlayPause()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Shows a short toast naming the new state. It does nothing if the player is gone.
     */
    private fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) {
            p.pause()
            Toast.makeText(this, "Paused", Toast.LENGTH_SHORT).show()
        } else {
            p.play()
            Toast.makeText(this, "Play", Toast.LENGTH_SHORT).show()
        }
    }

    internal var posterUrl: String? = null

    /**
     * Worked example: at 5,000 ms, a -10,000 ms seek becomes 0. With a 60,000 ms duration at
     * 55,000 ms, +10,000 ms is clamped to 60,000.
     */
    private fun seekBy(delta: Long) {
        val p = player ?: return
        val dur = p.duration
        if (dur > 0) {
            // Known duration: keep the position inside the media
            val newPos = (p.currentPosition + delta).coerceIn(0L, dur)
            p.seekTo(newPos)
        } else {
            // Unknown duration: only clamp at 0ms
            val newPos = maxOf(0L, p.currentPosition + delta)
            p.seekTo(newPos)
        }
    }

    /**
     * Any pending hide is cancelled first. The bars animate back only if they were hidden, and the
     * 5-second hide timer is restarted in every case.
     */
    private fun showControls() {
        hideHandler.removeCallbacks(hideControlsRunnable)
        if (!controlsVisible) {
            controlsVisible = true

            // hideControls left these views GONE at alpha 0. The start action makes each one
            // visible so the fade-in can be seen.
            findViewById<View>(R.id.top_bar)?.animate()
                ?.alpha(1f)
                ?.setDuration(200)
                ?.withStartAction { findViewById<View>(R.id.top_bar)?.visibility = View.VISIBLE }
                ?.start()
            findViewById<View>(R.id.bottom_bar)?.animate()
                ?.alpha(1f)
                ?.setDuration(200)
                ?.withStartAction { findViewById<View>(R.id.bottom_bar)?.visibility = View.VISIBLE }
                ?.start()
            findViewById<View>(R.id.right_action_column)?.animate()
                ?.alpha(1f)
                ?.setDuration(200)
                ?.withStartAction { findViewById<View>(R.id.right_action_column)?.visibility = View.VISIBLE }
                ?.start()

            // The current page's overlay fades with the bars. The holder is looked up again inside
            // the start action because the page may have changed by then.
            getCurrentPageHolder()?.overlay?.animate()
                ?.alpha(1f)
                ?.setDuration(200)
                ?.withStartAction { getCurrentPageHolder()?.overlay?.visibility = View.VISIBLE }
                ?.start()

            // On TV the progress bar gets focus, posted so it runs after the bars become visible.
            // If there is no progress bar, the share button is used, then the back button.
            if (isTvDevice) {
                val progress = findViewById<View>(androidx.media3.ui.R.id.exo_progress)
                if (progress != null) {
                    progress.post {
                        progress.requestFocus()
                    }
                } else {
                    val pp = findViewById<View>(R.id.btn_share) ?: findViewById<View>(R.id.btn_back)
                    pp.post { pp.requestFocus() }
                }
            }
        }
        // Runs whether or not the controls were hidden, so every call gives a fresh 5 seconds.
        hideHandler.postDelayed(hideControlsRunnable, 5000)
    }

    val externalSubtitles = mutableListOf<ShortSubtitle>()

    /**
     * The controls never hide while the drawer is open. A timed hide is postponed another 5
     * seconds while any bar holds focus. An immediate hide clears focus first, so that check is
     * skipped.
     */
    private fun hideControls(immediate: Boolean) {
        if (settingsDialog?.isShowing == true) return

        val topBar = findViewById<View>(R.id.top_bar)
        val bottomBar = findViewById<View>(R.id.bottom_bar)
        val rightBar = findViewById<View>(R.id.right_action_column)

        if (immediate) {
            currentFocus?.clearFocus()
        }

        if ((topBar?.hasFocus() == true || bottomBar?.hasFocus() == true || rightBar?.hasFocus() == true) && !immediate) {
            hideHandler.postDelayed(hideControlsRunnable, 5000)
            return
        }
        controlsVisible = false

        // Each view fades to alpha 0 and only then becomes GONE. Hidden buttons then take neither
        // focus nor touches until showControls restores them.
        topBar?.animate()?.alpha(0f)?.setDuration(200)?.withEndAction { topBar.visibility = View.GONE }?.start()
        bottomBar?.animate()?.alpha(0f)?.setDuration(200)?.withEndAction { bottomBar.visibility = View.GONE }?.start()
        rightBar?.animate()?.alpha(0f)?.setDuration(200)?.withEndAction { rightBar.visibility = View.GONE }?.start()

        getCurrentPageHolder()?.overlay?.animate()
            ?.alpha(0f)
            ?.setDuration(200)
            ?.withEndAction { getCurrentPageHolder()?.overlay?.visibility = View.GONE }
            ?.start()
    }

    /**
     * Builds the right-hand drawer with SOURCE, SUBTITLE, QUALITY and SETTINGS tabs over the live
     * player. It needs a player. It is stored in settingsDialog so the back, key and hide logic
     * can tell it is open, and the dismiss listener clears that field again.
     */
    private fun showSettingsDialog(initialTab: PanelTab) {
        val p = player ?: return

        val dialog = Dialog(this)
        settingsDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_quality_selection)

        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val displayMetrics = resources.displayMetrics
            val params = window.attributes
            // TV detection decides the drawer width
            val isTV = try {
                val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            } catch (e: Exception) {
                false
            }

            // Example: a 1920 px wide TV gives 864 px; a 1080 px phone gives 918 px.
            val widthProportion = when {
                isTV -> 0.45f // 45% width for Android TV
                resources.configuration.smallestScreenWidthDp >= 600 -> 0.55f // 55% width for Tablet
                else -> 0.85f // 85% width for Mobile
            }

            params.width = (displayMetrics.widthPixels * widthProportion).toInt()
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = params
            // Full height plus END gravity pins the window to the right edge as a side drawer.
            window.setGravity(Gravity.END)

            // Drawer animation
            window.setWindowAnimations(R.style.PlayerSettingsDrawerAnim)
        }

        val tabAudio = dialog.findViewById<View>(R.id.tab_audio)
        val tabSubs = dialog.findViewById<View>(R.id.tab_subtitles)
        val tabQuality = dialog.findViewById<View>(R.id.tab_quality)
        val tabSubStyle = dialog.findViewById<View>(R.id.tab_subtitle_style)
        val rv = dialog.findViewById<RecyclerView>(R.id.rv_quality_options)
        val layoutSubStyle = dialog.findViewById<View>(R.id.layout_subtitle_styling)

        // A local variable captured by the tab click and focus listeners, which change it before
        // each rebuild.
        var currentTab = initialTab
        val items = ArrayList<AbstractViewBase>()
        // The adapter keeps this exact list. populateOptions clears and refills it in place, so
        // the list object must never be replaced.
        val adapter = SettingsAdapter(items, this, currentTab, dialog, p)

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // Rebuilds the rows for currentTab from the player's current tracks, selection parameters
        // and the source list. It is called on open and on every tab change.
        fun populateOptions() {
            items.clear()
            val videoGroups = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO && it.isSupported }
            val textGroups = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }

            // Highlights the active tab; the audio tab stands for SOURCE.
            tabAudio?.isSelected = currentTab == PanelTab.SOURCE
            tabSubs?.isSelected = currentTab == PanelTab.SUBTITLE
            tabQuality?.isSelected = currentTab == PanelTab.QUALITY
            tabSubStyle?.isSelected = currentTab == PanelTab.SETTINGS

            // The styling tab shows its own layout instead of the option list
            if (currentTab == PanelTab.SETTINGS) {
                rv.visibility = View.GONE
                layoutSubStyle?.visibility = View.VISIBLE
                return
            }
            rv.visibility = View.VISIBLE
            layoutSubStyle?.visibility = View.GONE

            when (currentTab) {
                PanelTab.QUALITY -> {
                    if (videoGroups.isNotEmpty()) {
                        // Overrides are keyed by track group. An empty map means no manual choice,
                        // so "Auto" is marked.
                        val overrides = p.trackSelectionParameters.overrides
                        items.add(HeaderItem("Adaptive Quality"))
                        items.add(OptionItem("Auto", PanelTab.QUALITY, selected = overrides.isEmpty()))
                        videoGroups.forEachIndexed { groupIndex, group ->
                            val trackGroup = group.mediaTrackGroup
                            for (trackIndex in 0 until group.length) {
                                val format = group.getTrackFormat(trackIndex)
                                // The label prefers height, then bitrate, then position. Example:
                                // a height of 1080 gives "1080p"; no height and a bitrate of
                                // 2,500,000 give "2500kbps"; neither gives "Track 2" for the
                                // second group.
                                val label = if (format.height > 0) {
                                    "${format.height}p"
                                } else if (format.bitrate > 0) {
                                    "${format.bitrate / 1000}kbps"
                                } else {
                                    "Track ${groupIndex + 1}"
                                }
                                // A row is marked when the override for its group lists this track
                                // index.
                                val selected = overrides[trackGroup]?.trackIndices?.contains(trackIndex) == true
                                items.add(OptionItem(label, PanelTab.QUALITY, groupIndex, trackIndex, selected))
                            }
                        }
                    }
                    // If no selectable row was added, only a notice header remains.
                    if (items.none { it is OptionItem }) {
                        items.add(HeaderItem("No quality options available"))
                    }
                }
                PanelTab.SUBTITLE -> {
                    items.add(HeaderItem("Subtitles"))
                    // Text tracks turned off as a type mark the "Off" row.
                    val subtitlesDisabled = p.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
                    items.add(OptionItem("Off", PanelTab.SUBTITLE, selected = subtitlesDisabled))
                    if (textGroups.isNotEmpty()) {
                        textGroups.forEachIndexed { groupIndex, group ->
                            for (trackIndex in 0 until group.length) {
                                val format = group.getTrackFormat(trackIndex)
                                // A track's own label wins. Otherwise the first two letters of the
                                // lower-cased language pick a name, so "eng" and "en-US" both show
                                // "English". An unmapped code shows as it stands, and a missing
                                // language shows "Track n".
                                val label = format.label ?: run {
                                    val language = format.language
                                    val fallback = language ?: "Track ${groupIndex + 1}"
                                    val code = language?.lowercase(Locale.ROOT)?.take(2) ?: ""
                                    when (code) {
                                        "ar" -> "Arabic"
                                        "de" -> "German"
                                        "en" -> "English"
                                        "es" -> "Spanish"
                                        "fa" -> "Persian"
                                        "fr" -> "French"
                                        "hi" -> "Hindi"
                                        "id" -> "Indonesian"
                                        "it" -> "Italian"
                                        "ja" -> "Japanese"
                                        "ko" -> "Korean"
                                        "nl" -> "Dutch"
                                        "pl" -> "Polish"
                                        "pt" -> "Portuguese"
                                        "ru" -> "Russian"
                                        "tr" -> "Turkish"
                                        "zh" -> "Chinese"
                                        else -> if (fallback.isNotBlank()) fallback else language ?: "Unknown"
                                    }
                                }
                                // Marked only when subtitles are on, the group is selected and
                                // this track is one of its selected tracks.
                                val selected = !subtitlesDisabled && group.isSelected && group.isTrackSelected(trackIndex)
                                items.add(OptionItem(label, PanelTab.SUBTITLE, groupIndex, trackIndex, selected))
                            }
                        }
                    } else if (externalSubtitles.isNotEmpty()) {
                        items.add(HeaderItem("External Subtitles"))
                        externalSubtitles.forEachIndexed { index, subtitle ->
                            val config = p.currentMediaItem?.localConfiguration?.subtitleConfigurations?.getOrNull(index)
                            val notDefault = config != null && (config.selectionFlags and C.SELECTION_FLAG_DEFAULT) == 0
                            items.add(
                                OptionItem(
                                    subtitle.name,
                                    PanelTab.SUBTITLE,
                                    index,
                                    selected = !subtitlesDisabled && !notDefault
                                )
                            )
                        }
                    }
                }
                PanelTab.SOURCE -> {
                    items.add(HeaderItem("Video Sources"))
                    if (sources.isEmpty()) {
                        items.add(HeaderItem("No sources available"))
                    } else {
                        sources.forEachIndexed { index, source ->
                            val name = source.name.substringAfter(" - ", source.name).trim()
                            items.add(
                                OptionItem(name, PanelTab.SOURCE, index, selected = index == selectedSourceIndex)
                            )
                        }
                    }
                }
                else -> {}
            }
            // The whole list was replaced, so the adapter is told to rebind everything.
            adapter.notifyDataSetChanged()
        }

        // Clicking a tab always rebuilds the list, the styling tab included.
        tabAudio?.setOnClickListener {
            currentTab = PanelTab.SOURCE
            populateOptions()
        }
        tabSubs?.setOnClickListener {
            currentTab = PanelTab.SUBTITLE
            populateOptions()
        }
        tabQuality?.setOnClickListener {
            currentTab = PanelTab.QUALITY
            populateOptions()
        }
        tabSubStyle?.setOnClickListener {
            currentTab = PanelTab.SETTINGS
            populateOptions()
        }

        // D-Pad: switch list content as focus moves — but NOT when settings tab is active
        val tabFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // While the styling panel is showing, focus passing over the tabs does not switch
                // content. Leaving that tab takes a click.
                val isSettingsActive = rv.visibility == View.GONE
                if (isSettingsActive) return@OnFocusChangeListener
                val tab = when (v.id) {
                    R.id.tab_audio -> PanelTab.SOURCE
                    R.id.tab_subtitles -> PanelTab.SUBTITLE
                    R.id.tab_quality -> PanelTab.QUALITY
                    R.id.tab_subtitle_style -> PanelTab.SETTINGS
                    else -> return@OnFocusChangeListener
                }
                // Re-focusing the active tab does nothing, so the list is not rebuilt under the
                // user.
                if (tab == currentTab) return@OnFocusChangeListener
                currentTab = tab
                populateOptions()
            }
        }
        tabAudio?.onFocusChangeListener = tabFocusChangeListener
        tabSubs?.onFocusChangeListener = tabFocusChangeListener
        tabQuality?.onFocusChangeListener = tabFocusChangeListener
        tabSubStyle?.onFocusChangeListener = tabFocusChangeListener

        // Initialize subtitle style buttons
        dialog.findViewById<View>(R.id.dialog_btn_font_default)?.setOnClickListener { SubtitlePrefs.setFontFamily(this, "default"); applySubtitleStyle() }
        // Each style button saves one preference through SubtitlePrefs and at once restyles the
        // current page's subtitle view.
        dialog.findViewById<View>(R.id.dialog_btn_font_sans)?.setOnClickListener { SubtitlePrefs.setFontFamily(this, "sans-serif"); applySubtitleStyle() }
        dialog.findViewById<View>(R.id.dialog_btn_font_serif)?.setOnClickListener { SubtitlePrefs.setFontFamily(this, "serif"); applySubtitleStyle() }
        dialog.findViewById<View>(R.id.dialog_btn_font_mono)?.setOnClickListener { SubtitlePrefs.setFontFamily(this, "monospace"); applySubtitleStyle() }

        dialog.findViewById<View>(R.id.dialog_color_white)?.setOnClickListener { SubtitlePrefs.setColor(this, Color.WHITE); applySubtitleStyle() }
        dialog.findViewById<View>(R.id.dialog_color_yellow)?.setOnClickListener { SubtitlePrefs.setColor(this, Color.YELLOW); applySubtitleStyle() }
        dialog.findViewById<View>(R.id.dialog_color_cyan)?.setOnClickListener { SubtitlePrefs.setColor(this, Color.CYAN); applySubtitleStyle() }
        dialog.findViewById<View>(R.id.dialog_color_green)?.setOnClickListener { SubtitlePrefs.setColor(this, Color.GREEN); applySubtitleStyle() }
        dialog.findViewById<View>(R.id.dialog_color_red)?.setOnClickListener { SubtitlePrefs.setColor(this, Color.RED); applySubtitleStyle() }
        dialog.findViewById<View>(R.id.dialog_color_blue)?.setOnClickListener { SubtitlePrefs.setColor(this, Color.BLUE); applySubtitleStyle() }

        // The background style is saved as a string and the subtitle view is restyled straight
        // away.
        dialog.findViewById<View>(R.id.dialog_bg_none)?.setOnClickListener { SubtitlePrefs.setBgStyle(this, "none"); applySubtitleStyle() }
        dialog.findViewById<View>(R.id.dialog_bg_outline)?.setOnClickListener { SubtitlePrefs.setBgStyle(this, "outline"); applySubtitleStyle() }
        dialog.findViewById<View>(R.id.dialog_bg_shadow)?.setOnClickListener { SubtitlePrefs.setBgStyle(this, "shadow"); applySubtitleStyle() }

        val sizeSeek = dialog.findViewById<SeekBar>(R.id.dialog_seek_text_size)
        val sizeVal = dialog.findViewById<TextView>(R.id.dialog_tv_size_val)
        val currentSize = SubtitlePrefs.textScale(this)
        // Progress 0..250 maps to a text scale of 0.5..3.0
        sizeSeek?.progress = ((currentSize - 0.5f) * 100f).toInt().coerceIn(0, 250)
        // Example: a scale of 1.0 sets progress 50 and shows "100%"; 2.0 sets 150 and shows
        // "200%".
        sizeVal?.text = "${(currentSize * 100).toInt()}%"
        sizeSeek?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, value: Int, fromUser: Boolean) {
                // The inverse mapping: progress 75 gives a scale of 1.25 and "125%". Every change,
                // including the initial programmatic one, saves and reapplies the style.
                val internalScale = 0.5f + (value / 100f)
                SubtitlePrefs.setTextScale(this@ShortsPlayerActivity, internalScale)
                applySubtitleStyle()
                val scaleInt = (internalScale * 100).toInt()
                sizeVal?.text = "$scaleInt%"
            }
            // Dragging pauses the control auto-hide, and releasing restarts its 5-second
            // countdown.
            override fun onStartTrackingTouch(sb: SeekBar?) { hideHandler.removeCallbacks(hideControlsRunnable) }
            override fun onStopTrackingTouch(sb: SeekBar?) { hideHandler.postDelayed(hideControlsRunnable, 5000) }
        })

        val opacitySeek = dialog.findViewById<SeekBar>(R.id.dialog_seek_text_opacity)
        val opacityVal = dialog.findViewById<TextView>(R.id.dialog_tv_opacity_val)
        val currentAlpha = SubtitlePrefs.textOpacity(this)
        // Stored opacity is 0..1 and shown as a percent, so 0.8 sets progress 80 and "80%".
        opacitySeek?.progress = (currentAlpha * 100).toInt().coerceIn(0, 100)
        opacityVal?.text = "${(currentAlpha * 100).toInt()}%"
        opacitySeek?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, value: Int, fromUser: Boolean) {
                // Progress 40 saves a text opacity of 0.4, which applySubtitleStyle turns into
                // alpha 102.
                val alpha = value / 100f
                SubtitlePrefs.setTextOpacity(this@ShortsPlayerActivity, alpha)
                applySubtitleStyle()
                opacityVal?.text = "$value%"
            }
            override fun onStartTrackingTouch(sb: SeekBar?) { hideHandler.removeCallbacks(hideControlsRunnable) }
            override fun onStopTrackingTouch(sb: SeekBar?) { hideHandler.postDelayed(hideControlsRunnable, 5000) }
        })

        val bgOpacitySeek = dialog.findViewById<SeekBar>(R.id.dialog_seek_bg_opacity)
        val bgOpacityVal = dialog.findViewById<TextView>(R.id.dialog_tv_bg_opacity_val)
        val currentBgAlpha = SubtitlePrefs.backgroundOpacity(this)
        bgOpacitySeek?.progress = (currentBgAlpha * 100).toInt().coerceIn(0, 100)
        bgOpacityVal?.text = "${(currentBgAlpha * 100).toInt()}%"
        bgOpacitySeek?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, value: Int, fromUser: Boolean) {
                // Same mapping as text opacity, but for the caption background colour.
                val alpha = value / 100f
                SubtitlePrefs.setBackgroundOpacity(this@ShortsPlayerActivity, alpha)
                applySubtitleStyle()
                bgOpacityVal?.text = "$value%"
            }
            override fun onStartTrackingTouch(sb: SeekBar?) { hideHandler.removeCallbacks(hideControlsRunnable) }
            override fun onStopTrackingTouch(sb: SeekBar?) { hideHandler.postDelayed(hideControlsRunnable, 5000) }
        })

        val positionSeek = dialog.findViewById<SeekBar>(R.id.dialog_seek_position_offset)
        val positionVal = dialog.findViewById<TextView>(R.id.dialog_tv_position_val)
        val currentOffset = SubtitlePrefs.positionOffset(this)
        // The offset is stored as a whole percent, 0..100, and used directly as progress.
        positionSeek?.progress = currentOffset.coerceIn(0, 100)
        positionVal?.text = "$currentOffset%"
        positionSeek?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, value: Int, fromUser: Boolean) {
                // Progress 50 lifts the subtitles by half of the 40%-of-screen range.
                SubtitlePrefs.setPositionOffset(this@ShortsPlayerActivity, value)
                applySubtitleStyle()
                positionVal?.text = "$value%"
            }
            override fun onStartTrackingTouch(sb: SeekBar?) { hideHandler.removeCallbacks(hideControlsRunnable) }
            override fun onStopTrackingTouch(sb: SeekBar?) { hideHandler.postDelayed(hideControlsRunnable, 5000) }
        })

        // Filled before show so the first frame already shows the initial tab's rows.
        populateOptions()

        // Focuses the opening tab for D-pad users. That tab equals currentTab, so its focus
        // listener does not rebuild the list.
        dialog.setOnShowListener {
            val initialTabView = when (initialTab) {
                PanelTab.SOURCE -> tabAudio
                PanelTab.SUBTITLE -> tabSubs
                PanelTab.QUALITY -> tabQuality
                PanelTab.SETTINGS -> tabSubStyle
                else -> null
            }
            initialTabView?.requestFocus()
        }

        // Clearing the field lets the back and key handlers and hideControls act normally again.
        dialog.setOnDismissListener {
            settingsDialog = null
            // Return focus to the activity so key events are handled right away
            this@ShortsPlayerActivity.window.decorView.requestFocus()
            // Keep controls visible for 5s after dismissing a dialog
            showControls()
        }

        dialog.show()
    }

    internal val logTag = "ShortsPlayerActivity"

    /**
     * Resolves the episode's links through the shorts provider (ShortsLinkCollector fills sources
     * and externalSubtitles), then ShortsPlaybackCoroutine plays the chosen source. A newer load
     * cancels the one before.
     */
    internal fun loadEpisode(position: Int) {
        val episode = episodes.getOrNull(position) ?: return
        sources.clear()
        externalSubtitles.clear()
        selectedSourceIndex = 0
        loadJob?.cancel()
        loadJob = lifecycleScope.launch(Dispatchers.IO) {
            ShortsCoroutineTask(0, episode, this@ShortsPlayerActivity, null).runTask()
        }
    }

    /** Called once a resolved episode plays: the new page gets 5 seconds of visible controls. */
    internal fun setupInteractionHandlers() {
        showControls()
    }

    /**
     * Enters picture-in-picture with a 9:16 portrait window on Android O and later. Any failure is
     * reported in a toast rather than thrown.
     */
    private fun enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(9, 16))
                    .build()
                enterPictureInPictureMode(params)
            } catch (e: Exception) {
                Toast.makeText(this, "Failed to enter Picture-in-Picture: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "PiP not supported on this Android version", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * In picture-in-picture the bars and the page overlay are hidden outright, with no animation.
     * Leaving it shows them again at full opacity, marks the controls visible, restarts the hide
     * timer and re-hides the system bars.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        val topBar = findViewById<View>(R.id.top_bar)
        val bottomBar = findViewById<View>(R.id.bottom_bar)
        val rightBar = findViewById<View>(R.id.right_action_column)

        // The only child of ViewPager2 is its RecyclerView, and pages are found by adapter
        // position.
        val rv = viewPager.getChildAt(0) as? RecyclerView ?: return
        val holder = rv.findViewHolderForAdapterPosition(currentIndex) as? EpisodePageViewHolder

        if (isInPictureInPictureMode) {
            topBar?.visibility = View.GONE
            bottomBar?.visibility = View.GONE
            rightBar?.visibility = View.GONE
            holder?.overlay?.visibility = View.GONE
        } else {
            topBar?.visibility = View.VISIBLE
            topBar?.alpha = 1f
            bottomBar?.visibility = View.VISIBLE
            bottomBar?.alpha = 1f
            rightBar?.visibility = View.VISIBLE
            rightBar?.alpha = 1f
            holder?.overlay?.visibility = View.VISIBLE
            holder?.overlay?.alpha = 1f
            controlsVisible = true
            showControls()
            hideSystemUI()
        }
    }

    private var settingsDialog: Dialog? = null

    /**
     * The window feature must be requested before setContentView. Edge-to-edge and hidden system
     * bars are set up first so the layout is measured full screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemUI()

        setContentView(R.layout.activity_shorts_player)

        currentIndex = intent.getIntExtra("init_episode", 0)
        intent.getStringExtra("provider_name")
        posterUrl = intent.getStringExtra("poster_url")
        vodTitle = intent.getStringExtra("vod_title")
        movieUrl = intent.getStringExtra("movie_url")

        // The episode list comes from the shared PlaybackState. If it is empty, the activity
        // finishes before the pager, the listeners or the player are created.
        episodes = PlaybackState.episodes
        if (episodes.isEmpty()) {
            Toast.makeText(this, "No episodes found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        viewPager = findViewById(R.id.view_pager_shorts)
        viewPager.adapter = ShortsPagerAdapter(this, episodes.size)
        // Vertical paging gives the swipe-up and swipe-down navigation between episodes.
        viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        // Keep one neighbouring page ready
        viewPager.offscreenPageLimit = 1
        ViewCompat.setOnApplyWindowInsetsListener(viewPager) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val navBarHeight = systemBars.bottom
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The keyboard height takes priority over the navigation bar. Example: no keyboard and
            // a 126 px bar give 126; with no bar and no keyboard it is 0.
            extraBottomMargin = when {
                ime.bottom > 0 -> {
                    ime.bottom
                }
                navBarHeight > 0 -> {
                    navBarHeight
                }
                else -> {
                    0
                }
            }
            // Each attached child of the pager is searched for a bottom_bar, and its margin is
            // recomputed from the new inset.
            val pages = v as? ViewGroup ?: return@setOnApplyWindowInsetsListener insets
            for (i in 0 until pages.childCount) {
                val child = pages.getChildAt(i)
                adjustBottomMargin(child?.findViewById(R.id.bottom_bar))
            }
            insets
        }

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Cancels the hide timer, records the new index, moves the shared player from the old
            // page's view to the new one and reloads it with the new episode. A page not bound yet
            // (a jump of more than one page, from the episode sheet) gets the player from
            // ShortsPagerAdapter when it binds.
            override fun onPageSelected(position: Int) {
                hideHandler.removeCallbacks(hideControlsRunnable)
                val oldIndex = currentIndex
                currentIndex = position

                // Identify viewholders from the RecyclerView inside ViewPager2
                val rv = viewPager.getChildAt(0) as? RecyclerView ?: return

                // Clear external subtitles
                externalSubtitles.clear()

                // Disconnect old holder
                val oldHolder = rv.findViewHolderForAdapterPosition(oldIndex) as? EpisodePageViewHolder
                // The old view is detached first so that only one PlayerView renders the shared
                // player.
                oldHolder?.playerView?.player = null

                // Connect new holder
                val newHolder = rv.findViewHolderForAdapterPosition(position) as? EpisodePageViewHolder
                if (player != null) {
                    newHolder?.playerView?.player = player

                    player?.let { p ->
                        p.stop()
                        p.clearMediaItems()

                        // The episode's stream is resolved first; ShortsPlaybackCoroutine then
                        // plays it and setupInteractionHandlers gives the new page 5 seconds of
                        // visible controls.
                        loadEpisode(position)
                    }
                }
            }
        })

        // Runs after the first layout and restarts the 5-second timer so the launch controls hide
        // on schedule.
        viewPager.post {
            if (controlsVisible) {
                hideHandler.removeCallbacks(hideControlsRunnable)
                hideHandler.postDelayed(hideControlsRunnable, 5000)
            }
        }

        // Setup buttons
        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        val aspectRatioToggle = findViewById<ImageButton>(R.id.btn_aspect_ratio)
        val btnPip = findViewById<ImageButton>(R.id.btn_pip)
        val btnQueue = findViewById<ImageButton>(R.id.btn_downloads_queue)
        val btnShare = findViewById<ImageButton>(R.id.btn_share)
        val btnDownload = findViewById<ImageButton>(R.id.btn_download)
        val btnChannelList = findViewById<ImageButton>(R.id.btn_channel_list)
        val btnQuality = findViewById<ImageButton>(R.id.btn_quality)
        val btnSubtitle = findViewById<ImageButton>(R.id.btn_subtitle)
        val btnMic = findViewById<ImageButton>(R.id.btn_mic)
        val btnFullscreen = findViewById<ImageButton>(R.id.btn_fullscreen)
        val btnPrevEpisode = findViewById<ImageButton>(R.id.btn_prev_episode)
        val btnNextEpisode = findViewById<ImageButton>(R.id.btn_next_episode)

        btnBack?.setOnClickListener {
            onBackPressed()
        }

        // Steps through five resize modes stored in PlayerPrefs. A stored mode missing from the
        // list gives index -1, and the next index is 0, which is Fit. Example: Fill at index 1
        // advances to Zoom Crop.
        aspectRatioToggle?.setOnClickListener {
            showControls()

            val resizes = listOf(
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT to "Fit Screen",
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL to "Fill Screen",
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "Zoom Crop",
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH to "Fixed Width",
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT to "Fixed Height"
            )

            val currentModeIndex = resizes.indexOfFirst { it.first == PlayerPrefs.resizeMode(this) }
            val nextIndex = (currentModeIndex + 1) % resizes.size
            val nextMode = resizes[nextIndex].first

            PlayerPrefs.setResizeMode(this, nextMode)

            // Apply the resize mode to every attached page
            (viewPager.getChildAt(0) as? RecyclerView)?.let { recyclerView ->
                for (i in 0 until recyclerView.childCount) {
                    val child = recyclerView.getChildAt(i)
                    recyclerView.findContainingViewHolder(child)?.let { viewHolder ->
                        (viewHolder as? EpisodePageViewHolder)?.playerView?.resizeMode = nextMode
                    }
                }
            }
            Toast.makeText(this, "Scaling: ${resizes[nextIndex].second}", Toast.LENGTH_SHORT).show()
        }

        btnPip?.setOnClickListener { enterPip() }
        btnQueue?.setOnClickListener { showSettingsDialog(PanelTab.QUALITY) }

        // If a movie URL was passed, it is URL-encoded into the query of a share link. Otherwise
        // the current episode's stream URL is shared as it is, or an empty string when the index
        // is out of range.
        btnShare?.setOnClickListener {
            val movieUrl = movieUrl ?: ""
            val shareContent = if (movieUrl.isNotEmpty()) {
                val encodedUrl = Uri.encode(movieUrl)
                "https://share.example/share?url=$encodedUrl"
            } else {
                episodes.getOrNull(currentIndex)?.data ?: ""
            }
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "Hey! Let's watch with StreamNest!\nClick this link: $shareContent")
                type = "text/plain"
            }
            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }

        // On Android 13 and later the first tap only asks for notification permission and returns;
        // the user taps again once it is granted. Only URLs containing one of the listed
        // substrings are offered to the download queue dialog.
        btnDownload?.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    androidx.core.app.ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
                    return@setOnClickListener
                }
            }

            // The current episode's resolved stream, once loadEpisode has found one.
            val uri = sources.getOrNull(selectedSourceIndex)?.url
            if (uri != null && (uri.contains(".m3u") || uri.contains(".ts") || uri.contains(".mkv") || uri.contains(".mp4"))) {
                val m3uManager = M3uDownloadManager.getInstance(this)
                val title = intent.getStringExtra("vod_title") ?: "Download"
                val poster = intent.getStringExtra("poster_url")
                val category = intent.getStringExtra("category")

                m3uManager.showAddQueueDialog(uri, title, poster, category)
            } else {
                Toast.makeText(this, "Not a supported direct link", Toast.LENGTH_SHORT).show()
            }
        }

        // The channel-list and mic buttons both open the SOURCE tab, and the quality button opens
        // the styling tab.
        btnChannelList?.setOnClickListener { showSettingsDialog(PanelTab.SOURCE) }
        btnQuality?.setOnClickListener { showSettingsDialog(PanelTab.SETTINGS) }
        btnSubtitle?.setOnClickListener { showSettingsDialog(PanelTab.SUBTITLE) }
        btnMic?.setOnClickListener { showSettingsDialog(PanelTab.SOURCE) }

        // This screen has no separate windowed mode, so the fullscreen button just closes it.
        btnFullscreen?.setOnClickListener {
            finish()
        }

        // The episode sheet, as ShortsPlayerClickListener's kind 9 opens it: picking an episode
        // moves the pager to it (DownloadActionFunction 6).
        findViewById<ImageButton>(R.id.btn_episodes)?.setOnClickListener {
            val sheet = ShortsEpisodesBottomSheet()
            sheet.episodes = episodes
            sheet.selectedIndex = currentIndex
            sheet.title = vodTitle?.substringBefore(" - S")
            sheet.selectionListener = app.data.download.DownloadActionFunction(6, sheet, this)::invoke
            sheet.show(supportFragmentManager, "shorts_episodes")
        }

        btnPrevEpisode?.setOnClickListener {
            if (currentIndex > 0) viewPager.currentItem = currentIndex - 1
        }
        btnNextEpisode?.setOnClickListener {
            if (currentIndex < episodes.size - 1) viewPager.currentItem = currentIndex + 1
        }

        // Keep controls on screen while scrubbing
        val seekBar = findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)
        // Every scrub event restarts the 5-second timer, so the controls hide 5 seconds after the
        // last touch on the bar.
        seekBar?.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                hideHandler.removeCallbacks(hideControlsRunnable)
                hideHandler.postDelayed(hideControlsRunnable, 5000)
            }
            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                hideHandler.removeCallbacks(hideControlsRunnable)
                hideHandler.postDelayed(hideControlsRunnable, 5000)
            }
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                hideHandler.removeCallbacks(hideControlsRunnable)
                hideHandler.postDelayed(hideControlsRunnable, 5000)
            }
        })

        // On TV the prev and next buttons are made visible so episodes can be reached by focus.
        if (isTvDevice) {
            btnPrevEpisode?.visibility = View.VISIBLE
            btnNextEpisode?.visibility = View.VISIBLE
        }

        // Initialize ExoPlayer
        if (player == null) {
            // 10-second connect and read timeouts apply to every HTTP request the player makes.
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val baseFactory = OkHttpDataSource.Factory(httpClient)
            okHttpFactory = baseFactory

            // Wraps the OkHttp factory so http and https go through OkHttp, while file, content
            // and asset URIs use the built-in sources.
            val dataSourceFactory = DefaultDataSource.Factory(this, baseFactory)

            // Buffers between 3 s and 15 s, starts after 1 s is loaded, resumes after 2 s
            // following a rebuffer, and lets these time targets win over the byte-size limit.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(3000, 15000, 1000, 2000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                .setLoadControl(loadControl)
                .build().apply {
                    // Each item loops on its own instead of moving to the next one.
                    repeatMode = Player.REPEAT_MODE_ONE
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(ps: Int) {
                            // Player events are ignored while the activity is not marked active.
                            if (!isActive) return

                            // On end, setting the pager item fires onPageSelected, which loads the
                            // next episode. The last episode stays where it is.
                            if (ps == Player.STATE_ENDED && currentIndex < episodes.size - 1) {
                                viewPager.currentItem = currentIndex + 1
                            }
                        }
                    })
                }
        }

        // The pager starts on the "init_episode" page; set once the callback and the player exist,
        // its onPageSelected loads that episode.
        viewPager.setCurrentItem(currentIndex, false)

        // Start periodic progress updates
        progressHandler.post(progressRunnable)

        // On TV, start the first episode once the pages are laid out
        if (isTvDevice) {
            // On TV the start episode is loaded directly once the pages are laid out, and it plays
            // regardless of isActive. If the holder is not bound yet, nothing loads here.
            viewPager.post {
                val startIdx = currentIndex
                val rv = viewPager.getChildAt(0) as? RecyclerView
                val holder = rv?.findViewHolderForAdapterPosition(startIdx) as? EpisodePageViewHolder
                if (holder != null && player != null) {
                    holder.playerView.player = player

                    player?.let { p ->
                        p.stop()
                        p.clearMediaItems()

                        loadEpisode(startIdx)
                    }
                }
            }
        }
    }

    /**
     * Forwards every activity result's request and result codes to the analytics helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AnalyticsHelper.onActivityResult(requestCode, resultCode)
    }

    /**
     * Stops both timers. Playback pauses unless the activity is in picture-in-picture, where the
     * video keeps playing in the small window.
     */
    override fun onPause() {
        super.onPause()
        hideHandler.removeCallbacks(hideControlsRunnable)
        progressHandler.removeCallbacks(progressRunnable)
        if (!isInPictureInPictureMode) {
            player?.playWhenReady = false
        }
    }

    /**
     * Always resumes playback. It removes the progress loop before posting it so two loops never
     * run, and re-attaches the player to the current page in case its view lost it.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUI()

        // Resume playback
        player?.playWhenReady = true

        // Restart periodic progress updates
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.post(progressRunnable)

        // Attach player to the current holder if it exists
        getCurrentPageHolder()?.playerView?.player = player

        showControls()
    }

    /**
     * The player is released on every destroy. The shared episode list and reference are cleared
     * only when the activity is really finishing, not on a configuration change.
     */
    override fun onDestroy() {
        super.onDestroy()
        settingsDialog?.setOnDismissListener(null)
        settingsDialog?.dismiss()
        hideHandler.removeCallbacks(hideControlsRunnable)
        progressHandler.removeCallbacks(progressRunnable)

        player?.release()
        if (isFinishing) {
            PlaybackState.episodes = emptyList()
            PlaybackState.movieUrl = ""
        }
        // Nulling the player makes any late callback return early through its null checks.
        player = null
    }

    /**
     * Pressing Home or switching apps enters picture-in-picture on Android O and later.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPip()
        }
    }

    /**
     * Regaining focus, for example after a dialog or the notification shade, re-hides the system
     * bars unless in picture-in-picture.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !isInPictureInPictureMode) {
            hideSystemUI()
        }
    }

    /**
     * Draws edge-to-edge behind transparent bars and into display cutouts, hides the status and
     * navigation bars, and lets a swipe reveal them only briefly. It also keeps the screen on
     * while this window is shown.
     */
    fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The latest bottom inset from the window insets listener, in pixels. adjustBottomMargin adds
     * it to every bottom bar's margin.
     */
    private var extraBottomMargin = 0
    /**
     * Sets the bottom bar's margin to 108 dp plus the inset. Example: density 2.0 gives 216 px,
     * plus a 126 px navigation bar gives 342. Only RelativeLayout params are handled, and the
     * layout is reassigned only when the value changes.
     */
    private fun adjustBottomMargin(bottomBar: View?) {
        bottomBar ?: return

        val density = resources.displayMetrics.density
        val baseMargin = (108 * density).toInt()

        val finalMargin = baseMargin + extraBottomMargin

        val lp = bottomBar.layoutParams as? RelativeLayout.LayoutParams ?: return
        if (lp.bottomMargin != finalMargin) {
            lp.bottomMargin = finalMargin
            bottomBar.layoutParams = lp
        }
    }

    /**
     * Returns null when the current page is not bound or is not an episode page, so callers must
     * expect null.
     */
    private fun getCurrentPageHolder(): EpisodePageViewHolder? {
        val rv = viewPager.getChildAt(0) as? RecyclerView ?: return null
        return rv.findViewHolderForAdapterPosition(currentIndex) as? EpisodePageViewHolder
    }

    /**
     * Builds a caption style from the saved preferences and applies it to the current page's
     * subtitle view only; other pages are not styled here. Example: yellow text at opacity 0.8
     * becomes yellow with alpha 204.
     */
    fun applySubtitleStyle() {
        val scale = SubtitlePrefs.textScale(this)

        val prefs = SubtitlePrefs.prefs(this)
        val baseColor = prefs.getInt("vod_sub_color", Color.WHITE)
        val textAlpha = SubtitlePrefs.textOpacity(this)
        val finalTextColor = Color.argb(
            (textAlpha * 255).toInt().coerceIn(0, 255),
            Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)
        )

        val baseBgColor = prefs.getInt("vod_sub_bg_color", Color.TRANSPARENT)
        val bgAlpha = SubtitlePrefs.backgroundOpacity(this)
        val finalBgColor = Color.argb(
            (bgAlpha * 255).toInt().coerceIn(0, 255),
            Color.red(baseBgColor), Color.green(baseBgColor), Color.blue(baseBgColor)
        )

        val edgeType = prefs.getInt("vod_sub_edge_type", 0)
        val edgeColor = prefs.getInt("vod_sub_edge_color", Color.BLACK)

        val fontFamily = prefs.getString("vod_sub_font_family", "default") ?: "default"
        val typeface = when (fontFamily) {
            "serif" -> Typeface.SERIF
            "sans-serif" -> Typeface.SANS_SERIF
            "monospace" -> Typeface.MONOSPACE
            else -> Typeface.DEFAULT
        }

        val holder = getCurrentPageHolder()
        holder?.playerView?.let { pv ->
            pv.subtitleView?.apply {
                // The saved scale multiplies a base fraction of the view height. Example: 0.0533
                // times 1.5 is about 0.08.
                setFractionalTextSize(0.0533f * scale)
                setStyle(
                    CaptionStyleCompat(
                        finalTextColor,
                        finalBgColor,
                        Color.TRANSPARENT,
                        edgeType,
                        edgeColor,
                        typeface
                    )
                )

                // Offset lifts the subtitles by up to 40% of the screen height
                val offset = SubtitlePrefs.positionOffset(this@ShortsPlayerActivity)
                // Example: an offset of 50 on a 1920 px tall screen gives 0.5 × 768 = 384 px of
                // bottom padding.
                val dp = (offset / 100f) * (this@ShortsPlayerActivity.resources.displayMetrics.heightPixels * 0.4f)
                setPadding(paddingLeft, paddingTop, paddingRight, dp.toInt())
            }
        }
    }

    /**
     * Builds the media item for a stream URL and attaches any side-loaded subtitles, each typed by
     * its file extension. The query is cut off first, so "ep1.SRT?t=1" counts as SubRip, and
     * anything unrecognised is treated as WebVTT. The stream is forced to DASH or HLS by URL text;
     * any other URL is left for the player to infer.
     */
    internal fun buildMediaItem(url: String, subtitles: List<ShortSubtitle>): MediaItem {
        val builder = MediaItem.Builder().setUri(Uri.parse(url))
        if (subtitles.isNotEmpty()) {
            val configurations = subtitles.map { subtitle ->
                // Guess the subtitle format from the file extension
                val path = subtitle.url.substringBefore("?")
                val mimeType = when {
                    path.endsWith(".srt", true) -> "application/x-subrip"
                    path.endsWith(".ssa", true) || path.endsWith(".ass", true) -> "text/x-ssa"
                    path.endsWith(".ttml", true) || path.endsWith(".xml", true) || path.endsWith(".dfxp", true) ->
                        "application/ttml+xml"
                    else -> "text/vtt"
                }
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.url))
                    .setMimeType(mimeType)
                    .setLanguage(normalizeLanguageCode(subtitle.name))
                    .setLabel(subtitle.name)
                    .setSelectionFlags(0)
                    .build()
            }
            builder.setSubtitleConfigurations(configurations)
        }
        if (url.contains("me_channel")) {
            builder.setMimeType("application/dash+xml")
        } else if (url.endsWith(".mpd") || url.contains(".mpd?")) {
            builder.setMimeType("application/dash+xml")
        } else if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
            builder.setMimeType("application/x-mpegURL")
        }
        return builder.build()
    }

    /**
     * The whole label is compared case-insensitively, so "English" and "eng" give "en". A longer
     * label such as "English CC" gives null, which leaves the language unset.
     */
    internal fun normalizeLanguageCode(language: String): String? {
        return when (language.lowercase(Locale.ROOT)) {
            "english", "en", "eng" -> "en"
            "spanish", "es", "spa" -> "es"
            "arabic", "ar", "ara" -> "ar"
            "french", "fr", "fre" -> "fr"
            "german", "de", "ger" -> "de"
            "korean", "ko", "kor" -> "ko"
            "turkish", "tr", "tur" -> "tr"
            "japanese", "ja", "jpn" -> "ja"
            "indonesian", "id", "ind" -> "id"
            "italian", "it", "ita" -> "it"
            "portuguese", "pt", "por" -> "pt"
            "russian", "ru", "rus" -> "ru"
            "chinese", "zh", "chi" -> "zh"
            else -> null
        }
    }

    /**
     * Focus-ID sets used by the key handler. Up and down from the right column are not
     * intercepted, because its IDs appear only in CONTROL_IDS.
     */
    companion object {
        val TOP_BAR_IDS: Set<Int> = setOf(
            R.id.btn_back, R.id.btn_aspect_ratio, R.id.btn_pip, R.id.btn_downloads_queue
        )
        val BOTTOM_BAR_IDS: Set<Int> = setOf(
            R.id.btn_quality, R.id.btn_subtitle, R.id.btn_mic,
            R.id.btn_fullscreen, R.id.btn_prev_episode, R.id.btn_next_episode
        )
        val RIGHT_COLUMN_IDS: Set<Int> = setOf(R.id.btn_share, R.id.btn_download, R.id.btn_channel_list)
        val CONTROL_IDS: Set<Int> = TOP_BAR_IDS + BOTTOM_BAR_IDS + RIGHT_COLUMN_IDS
    }
}
