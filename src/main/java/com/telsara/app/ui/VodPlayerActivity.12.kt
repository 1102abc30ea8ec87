/*
 * Plays one VOD stream full screen in landscape with Media3 ExoPlayer. Around it are a side drawer
 * that lists playlist items or series episodes, an auto-next overlay, and dialogs for settings,
 * brightness and subtitles. onCreate binds the views, wires the click and touch handlers, then
 * calls setupPlayerControls and parseIntent; any exception there ends the activity. buildMediaItem
 * turns a URL into a MediaItem with local subtitle sidecars and a guessed MIME type, while
 * adjustSubtitleOffset keeps a per-content offset in the "telsara_prefs" preferences and relaunches
 * subtitle loading on loadJob. Back presses close the topmost open layer one at a time, and
 * onDestroy cancels jobs, dismisses dialogs and releases the player.
 */
package com.telsara.app.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R
import com.telsara.app.util.AnalyticsHelper
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import drawer.DrawerStateListener
import gesture.GestureController
import subtitle.SubtitleSyncCoroutine
import touch.PlayerTouchListener

/**
 * Full-screen Media3 ExoPlayer activity for VOD (movies and series).
 */
@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var playerView: PlayerView
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var channelListView: RecyclerView
    private lateinit var categoryTitleView: TextView
    private lateinit var seasonSpinner: Spinner

    /**
     * Null until a player exists and again after onDestroy; the position and duration tap handlers
     * return early while it is null.
     */
    private var exoPlayer: ExoPlayer? = null
    private val AUTO_HIDE_DELAY_MS: Long

    private var controlsShown = false
    // Subtitle track state
    private var subtitleTracks: List<SubtitleEntry> = emptyList()

    /**
     * The subtitle the user picked. If it is local, buildMediaItem lists it last among the
     * sidecars and flags it as default. If it is null, adjustSubtitleOffset needs a saved URL
     * before it will reload.
     */
    private var activeSubtitle: SubtitleEntry? = null
    /**
     * Shows the formatted sync offset; adjustSubtitleOffset rewrites it on every change.
     */
    private var subtitleOffsetView: TextView? = null
    private var subtitleDialog: Dialog? = null

    // Gesture controls
    private var gestureStartX = 0f
    private var gestureStartY = 0f
    private var brightnessSlider: View? = null
    private var brightnessProgress: ProgressBar? = null
    private var controlsPanelView: View? = null
    private var bufferingBar: ProgressBar? = null
    private var overlayView: View? = null
    private var gestureJob: Job? = null
    /**
     * Holds the subtitle sync offset, not a playback position; adjustSubtitleOffset keeps it
     * within -300000..300000 ms.
     */
    private var currentPositionMs: Int = 0 // Sync offset in milliseconds

    // Auto-next overlay state
    private lateinit var layoutAutoNext: View
    private var autoNextProgress: ProgressBar? = null
    private lateinit var btnPlayNextNow: View
    private lateinit var btnCancelAutoNext: View
    /**
     * Cancelled by the cancel button on the auto-next overlay and in onDestroy.
     */
    private var autoNextJob: Job? = null

    // Settings dialog
    private var settingsDialog: Dialog? = null

    // Screen brightness dialog
    private var brightnessDialog: Dialog? = null

    /**
     * Only one subtitle reload runs at a time, because adjustSubtitleOffset cancels this job
     * before it launches a new one.
     */
    private var loadJob: Job? = null

    /**
     * Created in onCreate; the play-next handler declares its own local adapter, which shadows
     * this field.
     */
    private lateinit var adapter: GestureController

    companion object {
        /**
         * Matches the literal text "VodPlayer" anywhere in a string.
         */
        private val VOD_PLAYER_REGEX = Regex("VodPlayer")
        /**
         * Matches a parenthesised run of one or more digits at the very end, as in "English (2)".
         */
        private val SUBTITLE_MIME_PATTERN = Regex("""\(\d+\)$""")
        /**
         * Like the pattern above, but it also allows empty parentheses and surrounding whitespace,
         * so "Movie ()" and "Movie (12) " both match.
         */
        private val EMPTY_PARENS_REGEX = Regex("""\s*\(\d*\)\s*$""")
    }

    /**
     * Filled once in onCreate: the first configured locale on API 24 and later, the single
     * deprecated locale below that.
     */
    private var locale: Locale? = null

    // Builds the media item with local subtitle sidecars and a MIME type guessed from the URL
    private fun buildMediaItem(url: String): MediaItem {
        val builder = MediaItem.Builder().setUri(Uri.parse(url))
        refreshSubtitleState()

        // Attach local subtitle files as sidecars
        val currentExtSub = activeSubtitle
        // A track counts as local when its URL starts with "file:" (any case) or "/". When the
        // chosen track is local, any entry with the same URL is dropped and the chosen one is
        // appended, so it appears exactly once and last. For example, tracks [a.srt, b.srt] with
        // b.srt chosen give [a.srt, b.srt], and with c.srt chosen give [a.srt, b.srt, c.srt].
        // Remote tracks are never attached here.
        val relevantSubtitles = if (currentExtSub != null && (currentExtSub.url.startsWith("file:", ignoreCase = true) || currentExtSub.url.startsWith("/"))) {
            val targetUrl = currentExtSub.url
            (subtitleTracks.filter { it.url.startsWith("file:", ignoreCase = true) || it.url.startsWith("/") }.filter { it.url != targetUrl } + listOf(currentExtSub))
        } else {
            // With no local choice, every local track is attached, and none is made default by
            // selection.
            subtitleTracks.filter { it.url.startsWith("file:", ignoreCase = true) || it.url.startsWith("/") }
        }

        if (relevantSubtitles.isNotEmpty()) {
            val subtitleConfigs = relevantSubtitles.mapNotNull { sub ->
                val rawUrl = sub.url
                val label = sub.label

                val finalPath = when {
                    rawUrl.startsWith("file://", ignoreCase = true) -> rawUrl.removePrefix("file://")
                    rawUrl.startsWith("file:", ignoreCase = true) -> rawUrl.removePrefix("file:")
                    rawUrl.startsWith("/") -> rawUrl
                    else -> null
                }
                val file = finalPath?.let { File(it) }

                // A sidecar whose file is missing or shorter than 10 bytes is left out, so an
                // empty or cut-off file never reaches the player.
                if (file != null && (!file.exists() || file.length() < 10)) return@mapNotNull null

                // The query is dropped and the case folded before the extension test, so
                // "Sub.SRT?x=1" is read as ".srt".
                val path = rawUrl.substringBefore("?").lowercase()
                // An unknown extension falls back to SubRip.
                val mime = when {
                    path.endsWith(".vtt") -> MimeTypes.TEXT_VTT
                    path.endsWith(".srt") -> MimeTypes.APPLICATION_SUBRIP
                    path.endsWith(".ssa") || path.endsWith(".ass") -> MimeTypes.TEXT_SSA
                    path.endsWith(".ttml") || path.endsWith(".xml") || path.endsWith(".dfxp") -> MimeTypes.APPLICATION_TTML
                    else -> MimeTypes.APPLICATION_SUBRIP
                }

                val prefs = applicationContext.getSharedPreferences("telsara_prefs", android.content.Context.MODE_PRIVATE)
                val defaultSubLang = prefs.getString("vod_pref_sub_lang", "default") ?: "default"
                val isTargetTrack = currentExtSub != null && sub.url == currentExtSub.url
                // The chosen track is always default. With no choice, every track whose label
                // starts with "External" becomes default unless the stored language preference is
                // exactly "off". Default tracks carry both the DEFAULT and FORCED selection flags.
                val isDefault = isTargetTrack || (currentExtSub == null && label.startsWith("External") && !defaultSubLang.equals("off"))

                // A local path is turned into a file URI with Uri.fromFile, so a bare "/..." path
                // plays as a file.
                MediaItem.SubtitleConfiguration.Builder(if (file != null) Uri.fromFile(file) else Uri.parse(rawUrl))
                    .setMimeType(mime)
                    .setLanguage(toIsoLanguageCode(label))
                    .setLabel(label)
                    .setSelectionFlags(if (isDefault) C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED else 0)
                    .build()
            }
            // If every sidecar was filtered out, the item gets no subtitle configurations at all.
            if (subtitleConfigs.isNotEmpty()) {
                builder.setSubtitleConfigurations(subtitleConfigs)
            }
        }

        // Resolve the MIME type from the URL path and extension
        val url = url.lowercase()
        val path = url.substringBefore("?")

        val detectedMimeType: String? = when {
            path.endsWith(".m3u8") || path.contains("/hls/") || url.contains(".m3u8") || path.contains("playlist") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") || path.contains("/dash/") || url.contains(".mpd") || path.contains("me_channel") || path.contains("manifest") -> MimeTypes.APPLICATION_MPD
            path.endsWith(".ism") || path.endsWith(".isml") || path.contains("/manifest(") -> MimeTypes.APPLICATION_SS
            url.startsWith("rtsp://") -> "application/x-rtsp"
            path.endsWith(".mkv") || url.contains(".mkv") || url.contains("video/mkv") || url.contains("video-downloads.googleusercontent.com") || url.contains("googlevideo.com") -> MimeTypes.VIDEO_MATROSKA
            path.endsWith(".webm") || url.contains(".webm") || url.contains("video/webm") -> MimeTypes.VIDEO_WEBM
            path.endsWith(".mp4") || url.contains(".mp4") || url.contains("video/mp4") || path.endsWith(".m4v") || path.endsWith(".f4v") -> MimeTypes.VIDEO_MP4
            path.endsWith(".mov") || path.endsWith(".qt") || url.contains("video/quicktime") -> "video/quicktime"
            path.endsWith(".3gp") || path.endsWith(".3gpp") || path.endsWith(".3g2") -> "video/3gpp"
            // Also catches any path containing "/ts/" or "/mpeg/", whatever its extension; for
            // example "/live/ts/123" becomes MPEG-TS.
            path.endsWith(".ts") || path.endsWith(".tsv") || path.endsWith(".m2ts") || path.endsWith(".mts") || path.contains("/ts/") || path.contains("/mpeg/") -> MimeTypes.VIDEO_MP2T
            path.endsWith(".avi") || url.contains("video/avi") || url.contains("video/x-msvideo") -> "video/x-msvideo"
            path.endsWith(".flv") || url.contains("video/x-flv") || url.contains("flv-application") -> "video/x-flv"
            path.endsWith(".mpg") || path.endsWith(".mpeg") || path.endsWith(".m1v") || path.endsWith(".m2v") -> MimeTypes.VIDEO_MPEG
            path.endsWith(".ogv") || path.endsWith(".ogg") || url.contains("video/ogg") -> "video/ogg"
            path.endsWith(".mp3") || url.contains("audio/mpeg") || url.contains("audio/mp3") -> MimeTypes.AUDIO_MPEG
            path.endsWith(".aac") || url.contains("audio/aac") -> MimeTypes.AUDIO_AAC
            path.endsWith(".flac") || url.contains("audio/flac") -> MimeTypes.AUDIO_FLAC
            path.endsWith(".wav") || url.contains("audio/wav") -> MimeTypes.AUDIO_WAV
            path.endsWith(".opus") || url.contains("audio/opus") -> MimeTypes.AUDIO_OPUS
            else -> null
        }

        // When nothing matches, no MIME type is set and ExoPlayer infers the format from the URI
        // and content.
        if (detectedMimeType != null) {
            builder.setMimeType(detectedMimeType)
        }

        return builder.build()
    }

    /**
     * A reset sets the offset to zero. Otherwise the delta is added and the result is clamped to
     * ±300000 ms, so 299000 plus 5000 gives 300000.
     */
    private fun adjustSubtitleOffset(deltaMs: Int, reset: Boolean) {
        if (reset) {
            currentPositionMs = 0
        } else {
            currentPositionMs = (currentPositionMs + deltaMs).coerceIn(-300000, 300000)
        }

        // The offset is stored under "vod_ext_sub_offset_<id>" only when a content id exists;
        // without one it lives only in memory.
        val targetChannelId = getCurrentContentId()
        targetChannelId?.let {
            val prefs = applicationContext.getSharedPreferences("telsara_prefs", MODE_PRIVATE)
            prefs.edit().putInt("vod_ext_sub_offset_$it", currentPositionMs).apply()
        }

        // The same text goes to the subtitle view and, when it is open, to the settings dialog, so
        // both stay in step.
        val offsetText = formatOffsetSeconds(currentPositionMs.toLong())
        subtitleOffsetView?.text = offsetText

        // Sync with the settings dialog
        settingsDialog?.findViewById<TextView>(R.id.tv_sync_offset_display)?.text = offsetText

        val currentTrack = activeSubtitle
        // With no chosen track, a reload needs both a content id and a non-blank URL saved under
        // "vod_ext_sub_url_<id>". Otherwise a toast asks the user to pick a subtitle and no reload
        // starts, although the offset has already been saved and shown.
        if (currentTrack == null) {
            if (targetChannelId == null) {
                Toast.makeText(this, "Select a subtitle below to sync", Toast.LENGTH_SHORT).show()
                return
            }
            val prefs = applicationContext.getSharedPreferences("telsara_prefs", MODE_PRIVATE)
            val savedUrl = prefs.getString("vod_ext_sub_url_$targetChannelId", "") ?: ""
            if (savedUrl.isBlank()) {
                Toast.makeText(this, "Select a subtitle below to sync", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Reload the current subtitle track with the newly modified offset parameter
        loadJob?.cancel()
        // Cancelling first stops rapid taps from stacking reloads. The new job runs on the IO
        // dispatcher and receives the current track, which may be null when only a saved URL
        // exists.
        loadJob = lifecycleScope.launch(Dispatchers.IO, block = SubtitleSyncCoroutine(this, currentTrack, targetChannelId, null, 6))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the superclass handles the result, the request and result codes are forwarded to
        // AnalyticsHelper.
        AnalyticsHelper.onActivityResult(requestCode, resultCode)
    }

    /**
     * Each press closes one layer and stops there, in this order: brightness dialog, settings
     * dialog, subtitle dialog, auto-next overlay, drawer, player controls. Only when none of them
     * is open does the default back action run. Dismissed dialogs are set to null so later checks
     * see them as closed.
     */
    override fun onBackPressed() {

        // Close the brightness dialog
        if (brightnessDialog?.isShowing == true) {
            brightnessDialog?.dismiss()
            brightnessDialog = null
            return
        }

        // Close the settings dialog
        if (settingsDialog?.isShowing == true) {
            settingsDialog?.dismiss()
            settingsDialog = null
            return
        }

        // Close the subtitle dialog
        if (subtitleDialog?.isShowing == true) {
            subtitleDialog?.dismiss()
            subtitleDialog = null
            return
        }

        // Close the auto-next overlay
        if (this::layoutAutoNext.isInitialized && layoutAutoNext.visibility == android.view.View.VISIBLE) {
            // Reached only when layoutAutoNext has been bound; it is lateinit and assigned inside
            // the try block of onCreate, which the isInitialized check guards against.
            hideAutoNextOverlay()
            return
        }

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (playerView.isControllerFullyVisible) {
            playerView.hideController()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cache the current locale
        locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            applicationContext.resources.configuration.locales.get(0)
        } else {
            @Suppress("DEPRECATION")
            applicationContext.resources.configuration.locale
        }

        // Gesture controller
        adapter = GestureController(this)

        // Force landscape for video playback
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Keep screen on while watching
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The layout must be inflated before hideSystemBars and before any findViewById lookup
        // below.
        setContentView(R.layout.activity_vod_player)
        hideSystemBars()


        // If binding or setup throws, the error is logged, a toast shows its message, and the
        // activity finishes instead of showing a half-built player.
        try {
            // Bind views
            drawerLayout = findViewById(R.id.drawer_layout)
            playerView = findViewById(R.id.player_view)
            loadingSpinner = findViewById(R.id.loading_spinner)
            errorText = findViewById(R.id.error_text)
            channelListView = findViewById(R.id.rv_channel_list)
            categoryTitleView = findViewById(R.id.tv_category_title)
            seasonSpinner = findViewById(R.id.spinner_seasons_player)

            brightnessSlider = findViewById(R.id.layout_brightness_slider)
            brightnessProgress = findViewById(R.id.progress_brightness)
            controlsPanelView = findViewById(R.id.layout_volume_slider)
            bufferingBar = findViewById(R.id.progress_volume)
            layoutAutoNext = findViewById(R.id.layout_auto_next)
            autoNextProgress = findViewById(R.id.progress_auto_next)
            btnPlayNextNow = findViewById(R.id.btn_play_next_now)
            btnCancelAutoNext = findViewById(R.id.btn_cancel_auto_next)

            // Plays the entry after the selected one in the drawer list. The list is treated as
            // series episodes when its adapter is SeriesChannelAdapter, and otherwise it is cast
            // to GestureController. The next index must be below the list size, so with index 4 in
            // a 5-item list only a toast appears. The overlay is hidden in every case.
            btnPlayNextNow.setOnClickListener {
                // Determine active list context (playlist vs series)
                val isSeries = channelListView.adapter is SeriesChannelAdapter
                if (isSeries) {
                    val adapter = channelListView.adapter as SeriesChannelAdapter
                    val idx = adapter.getSelectedIndex()
                    if (idx + 1 < adapter.getItems().size) {
                        adapter.selectItem(idx + 1)
                        // Series entries go through playEpisode; other lists go through playVideo
                        // with true as the second argument.
                        playEpisode(adapter.getItems()[idx + 1])
                    } else {
                        Toast.makeText(this@VodPlayerActivity, "No more episodes", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val adapter = channelListView.adapter as GestureController
                    val idx = adapter.getSelectedIndex()
                    if (idx + 1 < adapter.getItems().size) {
                        adapter.selectItem(idx + 1)
                        playVideo(adapter.getItems()[idx + 1], true)
                    } else {
                        Toast.makeText(this@VodPlayerActivity, "No more items", Toast.LENGTH_SHORT).show()
                    }
                }
                hideAutoNextOverlay()
            }

            btnCancelAutoNext.setOnClickListener {
                autoNextJob?.cancel()
                hideAutoNextOverlay()
            }

            // Configure seek increments to 10000ms (10 seconds)
            playerView.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)?.setKeyTimeIncrement(10000L)

            // Deferred with post so the lookups run after the current setup pass. If a view is
            // missing, the lookup returns null and no listener is attached.
            playerView.post {
                val cur = playerView.findViewById<TextView>(androidx.media3.ui.R.id.exo_position)
                val dur = playerView.findViewById<TextView>(androidx.media3.ui.R.id.exo_duration)
                // Tapping the position label opens a time prompt prefilled with the current
                // position. The input must split into exactly three colon-separated parts, and any
                // part that is not a number counts as 0. For example, "01:02:03" seeks to 3600000
                // + 120000 + 3000 = 3723000 ms, while "5:30" does nothing.
                cur?.setOnClickListener {
                    val p = exoPlayer ?: return@setOnClickListener
                    var ms = p.currentPosition
                    val input = EditText(this@VodPlayerActivity).apply {
                        hint = "HH:MM:SS"
                        setText(formatMsToHHMMSS(ms))
                        setTextColor(Color.WHITE)
                        setHintTextColor(Color.GRAY)
                    }
                    AlertDialog.Builder(this@VodPlayerActivity, R.style.Theme_OziIPTV_Dialog)
                        .setTitle("Enter time (HH:MM:SS)")
                        .setView(input)
                        .setPositiveButton("Go") { _, _ ->
                            val parts = input.text.toString().split(":")
                            if (parts.size == 3) {
                                val hour = parts[0].toIntOrNull() ?: 0
                                val min = parts[1].toIntOrNull() ?: 0
                                val sec = parts[2].toIntOrNull() ?: 0
                                ms = (hour * 3600000L) + (min * 60000L) + (sec * 1000L)
                                p.seekTo(ms)
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
                // Same prompt as for the position label, prefilled with the duration instead; it
                // still seeks to whatever time is entered.
                dur?.setOnClickListener {
                    val p = exoPlayer ?: return@setOnClickListener
                    var ms = p.duration
                    val input = EditText(this@VodPlayerActivity).apply {
                        hint = "HH:MM:SS"
                        setText(formatMsToHHMMSS(ms))
                        setTextColor(Color.WHITE)
                        setHintTextColor(Color.GRAY)
                    }
                    AlertDialog.Builder(this@VodPlayerActivity, R.style.Theme_OziIPTV_Dialog)
                        .setTitle("Enter time (HH:MM:SS)")
                        .setView(input)
                        .setPositiveButton("Go") { _, _ ->
                            val parts = input.text.toString().split(":")
                            if (parts.size == 3) {
                                val hour = parts[0].toIntOrNull() ?: 0
                                val min = parts[1].toIntOrNull() ?: 0
                                val sec = parts[2].toIntOrNull() ?: 0
                                ms = (hour * 3600000L) + (min * 60000L) + (sec * 1000L)
                                p.seekTo(ms)
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }

            // Gesture touch handling on the player surface
            playerView.setOnTouchListener(PlayerTouchListener(2, this))

            drawerLayout.addDrawerListener(DrawerStateListener(this, 1))

            // The drawer list needs a layout manager before any adapter can show rows.
            channelListView.layoutManager = LinearLayoutManager(this)
            findViewById<View>(R.id.btn_close_drawer)?.setOnClickListener {
                drawerLayout.closeDrawer(GravityCompat.START)
            }

            // Runs last, after every view and listener above is bound, so both calls can rely on
            // them.
            setupPlayerControls()
            parseIntent()
        } catch (e: Exception) {
            Log.e("VodPlayer", "Error in onCreate", e)
            Toast.makeText(this, "Error initializing player: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Jobs are cancelled and dialogs dismissed so nothing outlives the activity or touches its
     * window after teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        runOnMainThread()
        gestureJob?.cancel()
        gestureJob = null
        loadJob?.cancel()
        autoNextJob?.cancel()
        brightnessDialog?.dismiss()
        brightnessDialog = null
        settingsDialog?.dismiss()
        settingsDialog = null
        subtitleDialog?.dismiss()
        subtitleDialog = null
        exoPlayer?.run {
            // stop, clearMediaItems and release are wrapped together, so an exception in any of
            // them cannot crash teardown. The field is nulled afterwards either way.
            runCatching {
                stop()
                clearMediaItems()
                release()
            }
        }
        exoPlayer = null
    }
}
