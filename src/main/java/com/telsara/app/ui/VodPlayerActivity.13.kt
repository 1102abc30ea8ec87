/*
 * Plays a movie or a series episode full screen. parseIntent reads the launch extras and then
 * chooses a path. It either fetches the stream from movie_url on the IO dispatcher, or builds a
 * season/episode index from the shared PlaybackState.episodes. setupPlayerControls binds the
 * controller buttons inside the PlayerView to dialogs, episode navigation, aspect cycling and
 * picture-in-picture. The lifecycle callbacks save progress on pause and stop and keep the system
 * bars hidden. On finishing, they cancel jobs, dismiss dialogs, release the player and clear
 * PlaybackState, so the next launch cannot reuse old episodes or a stale movie URL. seasons,
 * currentSeasonIndex and currentItemIndex hold the playback position that getSeasonEpisode
 * reports.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.telsara.app.R
import com.telsara.app.providers.Episode
import com.telsara.app.providers.PipHelper
import com.telsara.app.providers.TvType
import com.telsara.app.util.AnalyticsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import playback.PlaybackState
import pip.PipParams
import callbacks.ControlsFocusListener
import listeners.FocusListener

/**
 * Uses Media3 APIs marked unstable, so the class carries the opt-in annotation itself.
 */
@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    /**
     * These views must be bound before parseIntent or showError touch them; reading an unassigned
     * lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var bufferingBar: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var playerView: PlayerView

    /**
     * Public and lateinit; hideAutoNextOverlay checks isInitialized, so that method may run before
     * this view is bound.
     */
    lateinit var layoutAutoNext: View
    /**
     * Cancelled and set to null by hideAutoNextOverlay, which runs on every onStop.
     */
    var hideControlsTimer: CountDownTimer? = null

    // Controller buttons
    private var audioMenuView: View? = null
    private var qualityButton: View? = null
    private var subtitleButton: View? = null
    private var captionsButton: View? = null
    private var aspectRatioButton: View? = null
    private var backButton: View? = null
    private var titleText: TextView? = null
    private var prevEpisodeButton: View? = null
    private var nextEpisodeButton: View? = null
    private var downloadButton: ImageButton? = null

    /**
     * Null before creation and after release in onStop; onResume recreates the player when it is
     * null and currentUrl is known.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * An empty value keeps onResume from creating a player, as in the offline path, which returns
     * before setting it.
     */
    private var currentUrl: String = ""
    private var currentTitle: String = ""

    // Subtitles data holder
    private var subtitleTracks: MutableList<SubtitleEntry> = mutableListOf()

    // Series
    private var isSeries: Boolean = false

    /**
     * The hideUiRunnable hides the controller only while this is true.
     */
    private var controlsShown: Boolean = false

    // Runtime season data
    private var seasons: List<SeasonItem> = emptyList()    // all seasons from manager (each has its own episodes)
    private var currentSeasonIndex: Int = 0           // selected season index
    private var currentItemIndex: Int = 0             // selected episode index within current season
    /**
     * getSeasonEpisode also returns these hints as a fallback when seasons is empty or an index is
     * out of range; both default to 1 when the extras are absent.
     */
    private var initialSeason: Int = 1               // intent hint for initial position
    private var initialEpisode: Int = 1              // intent hint for initial position

    // Dialog references
    private var settingsDialog: Dialog? = null
    private var subtitleDialog: Dialog? = null
    private var brightnessDialog: Dialog? = null

    /**
     * Set to the same index as currentSeasonIndex when the seasons list is built from
     * PlaybackState.
     */
    private var lastSeasonIndex = 0

    /**
     * Public so code outside the class can start or replace the auto-next job; onStop cancels it
     * when finishing.
     */
    var autoNextJob: Job? = null
    private var loadJob: Job? = null
    private var gestureJob: Job? = null

    /**
     * Posted on mainHandler and removed in onStop, so it cannot run after the activity stops. It
     * needs both click listeners on drawerLayout and controlsShown.
     */
    private val hideUiRunnable = Runnable {
        // Hide the controller while it is shown
        if (androidx.core.view.ViewCompat.hasOnClickListeners(this.drawerLayout) && controlsShown) {
            playerView.hideController()
        }
    }

    /**
     * Bound to the main looper, so runnables posted here touch views on the UI thread.
     */
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // PlayerSettings initialized lazily below.
    private val playerSettings by lazy { PlayerSettings(this) }

    /**
     * Stays null when the tv_type extra is missing or names no TvType constant.
     */
    private var tvType: TvType? = null

    companion object {
        private const val TAG = "VodPlayer"
    }

    /**
     * Resumes only if playWhenReady was already true, so a player the user paused stays paused
     * after returning.
     */
    override fun onResume() {
        super.onResume()
        if (exoPlayer == null && currentUrl.isNotEmpty()) {
            initializePlayer()
        }
        if (exoPlayer?.playWhenReady == true) exoPlayer?.play()
        hideSystemBars()
    }

    override fun onPause() {
        super.onPause()
        // Progress is saved before anything pauses the player. The keep-screen-on flag is then
        // cleared so the screen may sleep.
        savePlaybackProgress()
        runOnMainThread()
        // Playback continues through onPause whenever a_2.A(this) returns true; otherwise the
        // player is paused.
        val inPip = androidx.media3.exoplayer.source.mediaparser.a_2.A(this)
        if (!inPip) {
            exoPlayer?.pause()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive bars are reapplied on each focus gain, except when a_2.A(this) is true.
        if (hasFocus) {
            val inPip = androidx.media3.exoplayer.source.mediaparser.a_2.A(this)
            if (!inPip) {
                hideSystemBars()
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // On API 26 and above, PipHelper is called only for a player that is actually playing and
        // when a_2.A(this) is false, so a paused video is not moved into PiP.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val shouldEnter = exoPlayer?.isPlaying == true &&
                !androidx.media3.exoplayer.source.mediaparser.a_2.A(this)
            if (shouldEnter) {
                PipHelper.enterPictureInPicture(this, PipParams.builder().build())
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // Leaving PiP restores the hidden system bars that PiP mode may have shown.
        if (!isInPictureInPictureMode) {
            hideSystemBars()
        }
    }

    override fun onStop() {
        // Progress is saved before super.onStop. Full teardown happens only when isFinishing, so a
        // stop caused by backgrounding keeps the player alive.
        savePlaybackProgress()
        super.onStop()
        hideAutoNextOverlay()
        mainHandler.removeCallbacks(hideUiRunnable)
        if (isFinishing) {
            // Cancel coroutine jobs when finishing
            gestureJob?.cancel(); gestureJob = null
            loadJob?.cancel()
            autoNextJob?.cancel()
            // Dismiss dialogs
            brightnessDialog?.dismiss(); brightnessDialog = null
            settingsDialog?.dismiss(); settingsDialog = null
            subtitleDialog?.dismiss(); subtitleDialog = null
            runOnMainThread()
            exoPlayer?.let {
                // runCatching keeps an exception from stop, clearMediaItems or release from
                // skipping the rest of the teardown; exoPlayer is set to null either way.
                runCatching {
                    it.stop()
                    it.clearMediaItems()
                    it.release()
                }
            }
            exoPlayer = null
            // parseIntent's useMovieUrl test reads these values, so clearing them stops a later
            // launch from reusing this session's episodes or URL.
            PlaybackState.episodes = emptyList()
            PlaybackState.movieUrl = ""
        }
    }

    fun hideAutoNextOverlay() {
        // The timer is cancelled first so it cannot fire after the overlay is gone.
        hideControlsTimer?.cancel()
        hideControlsTimer = null
        if (this::layoutAutoNext.isInitialized) {
            layoutAutoNext.visibility = View.GONE
        }
    }

    /**
     * The offline branch returns early. Title, URL, subtitles, the interstitial and the focus
     * chain are all skipped, and loadOfflineContent runs in lifecycleScope on its default main
     * dispatcher.
     */
    private fun parseIntent() {
        // ── Offline download path ──
        if (intent.getBooleanExtra("extra_offline", false)) {
            val fileId = intent.getStringExtra("extra_content_id") ?: ""
            loadingSpinner.visibility = View.VISIBLE
            lifecycleScope.launch {
                loadOfflineContent(fileId)
            }
            return
        }

        // Missing extras become empty strings and false, so a bare intent is treated as a movie
        // with no URL.
        currentTitle = intent.getStringExtra("vod_title") ?: ""
        currentUrl = intent.getStringExtra("vod_url") ?: ""
        isSeries = intent.getBooleanExtra("is_tv_show", false)
        tvType = intent.getStringExtra("tv_type")?.let {
            // valueOf throws for unknown names; runCatching turns that into null.
            runCatching { TvType.valueOf(it) }.getOrNull()
        }

        // Load subtitles from intent (each entry is a JSON string)
        intent.getStringArrayListExtra("vod_subs")?.let {
            // Replaces any earlier list rather than appending to it. getString throws
            // JSONException when name or url is absent, and this parsing is not inside the try
            // block below.
            subtitleTracks = it.map { json ->
                val obj = JSONObject(json)
                SubtitleEntry(obj.getString("name"), obj.getString("url"))
            }.toMutableList<SubtitleEntry>()
        }

        // Custom Subtitle integration
        addExternalSubtitle()

        // The hints are read only for series; getSeasonEpisode returns 0 to 0 for movies anyway.
        if (isSeries) {
            initialSeason = intent.getIntExtra("init_season", 1)
            initialEpisode = intent.getIntExtra("init_episode", 1)
        }

        // If movie_url is provided, load the stream from it
        val movieUrl = intent.getStringExtra("movie_url") ?: ""
        // Example: a movie with extra "b" while PlaybackState.movieUrl is "a" gives false, so
        // nothing is fetched and the else branch does nothing for a movie. A series with an empty
        // PlaybackState.episodes and a non-empty extra gives true.
        val useMovieUrl = movieUrl.isNotEmpty() && (if (isSeries) PlaybackState.episodes.isEmpty() else (PlaybackState.movieUrl.isEmpty() || PlaybackState.movieUrl == movieUrl))
        if (useMovieUrl) {
            // Runs on the IO dispatcher with 0 as the second argument.
            lifecycleScope.launch(Dispatchers.IO) { loadFromFirebaseRTDBMovies(movieUrl, 0) }
        } else {
            // Build the seasons list for the spinner navigation.
            if (isSeries && PlaybackState.episodes.isNotEmpty()) {
                try {
                    // Build seasons list from PlaybackState.episodes, grouping by season field
                    val episodeList: List<Episode> = PlaybackState.episodes ?: emptyList()
                    if (episodeList.isNotEmpty()) {
                        // Group episodes by season number from the episode list itself
                        val grouped: MutableMap<Int, MutableList<Episode>> = mutableMapOf()
                        // Episodes with a null season join season 1. Episode order inside a season
                        // follows PlaybackState.episodes and is not sorted.
                        for (ep in episodeList) {
                            val s = ep.season ?: 1
                            grouped.getOrPut(s) { mutableListOf<Episode>() }.add(ep)
                        }

                        // Map order follows first appearance, so sortedBy puts the labels in
                        // ascending order. Example: seasons [2, 1, null] give groups 2 and 1, with
                        // the null joining 1, and the sorted labels are 1, 2. A null episode
                        // number becomes 0.
                        val allSeasons = grouped.map { (seasonNum, eps) ->
                            SeasonItem(
                                label = seasonNum,
                                episodes = eps.map { ep ->
                                    EpisodeItem(
                                        episode = ep.episode ?: 0,
                                        title = "Episode ${ep.episode}",
                                        url = ep.data ?: ""
                                    )
                                }
                            )
                        }.sortedBy { it.label }

                        seasons = allSeasons

                        // An initialSeason that isn't present falls back to the first season.
                        // Example: labels [1, 3] with initialSeason 2 give index 0, which is
                        // season 1.
                        val sIndex = allSeasons.indexOfFirst { it.label == initialSeason }.let { if (it < 0) 0 else it }
                        currentSeasonIndex = sIndex
                        lastSeasonIndex = sIndex
                        if (sIndex >= 0 && sIndex < allSeasons.size) {
                            // An initialEpisode that isn't present in the chosen season falls back
                            // to index 0, its first listed episode.
                            val eIndex = allSeasons[sIndex].episodes.indexOfFirst {
                                it.episode == initialEpisode
                            }.let { if (it < 0) 0 else it }
                            currentItemIndex = eIndex
                        }

                        updateSeasonSpinner()
                    } else {
                        showError("Episode list is empty")
                    }
                } catch (e: Exception) {
                    // Any exception while building the seasons falls back to fetching movie_url
                    // when that extra exists at all. Only null counts as missing, so an empty
                    // string still starts the fetch.
                    Log.e(TAG, "Error loading from manager", e)
                    val safeUrl = intent.getStringExtra("movie_url")
                    if (safeUrl != null) {
                        lifecycleScope.launch(Dispatchers.IO) { loadFromFirebaseRTDBMovies(safeUrl, 0) }
                    } else {
                        showError("Failed to load episodes: ${e.message}")
                    }
                }
            }
        }

        // Show interstitial on entry
        val callback = InterstitialCallback(this, useMovieUrl, movieUrl)
        // The interstitial is shown on every non-offline entry, whichever branch ran; the callback
        // receives the branch flag and the URL.
        AnalyticsHelper.showInterstitial(this, callback)

        // If setupPlayerControls hasn't bound titleText yet, the ?. call does nothing.
        titleText?.text = currentTitle

        // Movies hide the episode-list button and lock the drawer. Series show it and refresh the
        // spinner, so a series built from PlaybackState calls updateSeasonSpinner twice.
        if (!isSeries) {
            audioMenuView?.visibility = View.GONE
            // Lock the drawer closed for movies
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            audioMenuView?.visibility = View.VISIBLE
            updateSeasonSpinner()
        }

        // Build focus chain for D-pad/remote navigation
        updateFocusChain()
    }

    /** Get current season/episode from seasons list or intent hints. */
    fun getSeasonEpisode(): Pair<Int, Int> {
        // Returns the season label and episode number, not indexes. Each missing level falls back
        // to both intent hints together. Example: current indexes 1 and 4 with season 2 holding 3
        // episodes return (initialSeason, initialEpisode), not a mixed pair.
        if (!isSeries) return 0 to 0
        val saved = seasons
        if (saved.isEmpty()) return initialSeason to initialEpisode
        val season = saved.getOrNull(currentSeasonIndex) ?: return initialSeason to initialEpisode
        val episode = season.episodes.getOrNull(currentItemIndex) ?: return initialSeason to initialEpisode
        return season.label to episode.episode
    }

    /**
     * Views are looked up inside the PlayerView's controller layout. An id missing from it leaves
     * the field null, and every later ?. call on it is skipped.
     */
    private fun setupPlayerControls() {
        val activity = this@VodPlayerActivity
        val pv = playerView

        audioMenuView = pv.findViewById(R.id.btn_channel_list)
        qualityButton = pv.findViewById(R.id.btn_quality)
        subtitleButton = pv.findViewById(R.id.btn_subtitle)
        captionsButton = pv.findViewById(R.id.btn_mic)
        aspectRatioButton = pv.findViewById(R.id.btn_aspect_ratio)
        backButton = pv.findViewById(R.id.btn_back)
        titleText = pv.findViewById(R.id.tv_player_title)
        prevEpisodeButton = pv.findViewById(R.id.btn_prev_episode)
        nextEpisodeButton = pv.findViewById(R.id.btn_next_episode)
        downloadButton = pv.findViewById(R.id.btn_download)
        // Hide the download button on TV
        if (com.bumptech.glide.e_2.n(activity)) {
            downloadButton?.visibility = View.GONE
            downloadButton?.isFocusable = false
            downloadButton?.isClickable = false
        } else {
            downloadButton?.setOnClickListener { showDownloadsQueueDialog() }
        }

        val pipButton = pv.findViewById<android.widget.ImageButton>(R.id.btn_pip)
        val btnExoPlay = pv.findViewById<View>(androidx.media3.ui.R.id.exo_play)
        val btnExoPause = pv.findViewById<View>(androidx.media3.ui.R.id.exo_pause)
        // Hide the downloads queue button on TV
        val btnNav = pv.findViewById<android.widget.ImageButton>(R.id.btn_downloads_queue)
        if (com.bumptech.glide.e_2.n(activity)) {
            btnNav?.visibility = View.GONE
            btnNav?.isFocusable = false
        } else {
            btnNav?.setOnClickListener { showDownloadsQueueDialog() }
        }
        // setOnClickListener replaces any listener the controller set on these views, so play and
        // pause act directly on exoPlayer.
        btnExoPlay?.setOnClickListener { exoPlayer?.play() }
        btnExoPause?.setOnClickListener { exoPlayer?.pause() }

        // Center play/pause button for D-pad/remote users
        val btnCenterPlay = pv.findViewById<android.widget.ImageButton>(R.id.btn_center_play)
        val btnCenterPause = pv.findViewById<android.widget.ImageButton>(R.id.btn_center_pause)
        btnCenterPlay?.setOnClickListener { exoPlayer?.play() }
        btnCenterPause?.setOnClickListener { exoPlayer?.pause() }

        // The drawer opens from END under a right-to-left layout and from START otherwise,
        // matching the layout's leading edge.
        audioMenuView?.setOnClickListener { drawerLayout.openDrawer(if (activity.getResources().configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) androidx.core.view.GravityCompat.END else androidx.core.view.GravityCompat.START) }
        qualityButton?.setOnClickListener { showSettingsDialog() }
        subtitleButton?.setOnClickListener { showSubtitleDialog() }
        captionsButton?.setOnClickListener { toggleCaptions() }

        // Episode navigation buttons in controller layout
        prevEpisodeButton?.setOnClickListener { playPreviousEpisode() }
        nextEpisodeButton?.setOnClickListener { playNextEpisode() }

        // Focus listener: show/hide play/pause button based on focus
        val controlsFocusListener = ControlFocusListener(btnExoPause, btnExoPlay, btnCenterPause, btnCenterPlay)
        btnExoPlay?.onFocusChangeListener = controlsFocusListener
        btnExoPause?.onFocusChangeListener = controlsFocusListener
        btnCenterPlay?.onFocusChangeListener = controlsFocusListener
        btnCenterPause?.onFocusChangeListener = controlsFocusListener

        // Controller visibility listener: show or hide the control rows with the controller
        pv.setControllerVisibilityListener(
            androidx.media3.ui.PlayerView.ControllerVisibilityListener { visibility ->
                val isVisible = visibility == View.VISIBLE
                // The control rows and status layout follow the controller's visibility. The PiP
                // button is shown only while a_2.A(activity) returns true.
                pv.findViewById<View>(R.id.bottom_controls_row)?.visibility = if (isVisible) View.VISIBLE else View.GONE
                pv.findViewById<View>(R.id.top_controls_row)?.visibility = if (isVisible) View.VISIBLE else View.GONE
                pv.findViewById<View>(R.id.status_layout)?.visibility = if (isVisible) View.VISIBLE else View.GONE

                pipButton?.visibility = if (androidx.media3.exoplayer.source.mediaparser.a_2.A(activity)) View.VISIBLE else View.GONE
            }
        )

        // Picture-in-picture button click
        pipButton?.setOnClickListener {
            // Calls the platform API directly with a 16:9 ratio, unlike onUserLeaveHint, which
            // goes through PipHelper. Below API 26 the click does nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                activity.enterPictureInPictureMode(
                    android.app.PictureInPictureParams.Builder()
                        .setAspectRatio(android.util.Rational(16, 9))
                        .build()
                )
            }
        }

        // Aspect ratio toggle: cycle through FIT/FILL/ZOOM/NONE
        aspectRatioButton?.setOnClickListener {
            // Does nothing until a player exists.
            val player = exoPlayer ?: return@setOnClickListener
            val playerView: androidx.media3.ui.PlayerView = pv

            val currentMode = playerView.resizeMode
            // Cycles FIT, FILL, ZOOM, NONE and back to FIT. Any other mode, such as FIXED_WIDTH,
            // falls to else and becomes FIT.
            val nextMode = when (currentMode) {
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_NONE
                else -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
            }

            playerView.resizeMode = nextMode

            val modeName = when (nextMode) {
                    androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT -> activity.getString(R.string.aspect_fit)
                    androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL -> activity.getString(R.string.aspect_fill)
                    androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> activity.getString(R.string.aspect_zoom)
                    androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_NONE -> activity.getString(R.string.aspect_original)
                    else -> activity.getString(R.string.aspect_fit)
                }
            Toast.makeText(activity, "Aspect: $modeName", Toast.LENGTH_SHORT).show()
        }

        // Back button: close player, return to previous activity
        backButton?.setOnClickListener { finish() }

        // Syncs the play/pause buttons to the current state; with no player this passes false.
        updatePlayPauseButtons(exoPlayer?.isPlaying == true)
        updateFocusChain()

        // On TV, install focus listeners on the player view and the controls
        if (com.bumptech.glide.e_2.n(activity)) {
            val allControls = listOf<View?>(qualityButton, subtitleButton, captionsButton, audioMenuView)
            playerView.onFocusChangeListener = ControlsFocusListener(2, this@VodPlayerActivity)
            allControls.filterNotNull().forEach { v ->
                v.onFocusChangeListener = FocusListener(2, this@VodPlayerActivity, v)
            }
        }
    }

    private fun showError(msg: String) {
        // Shows the message without hiding loadingSpinner or stopping playback.
        errorText.text = msg
        errorText.visibility = View.VISIBLE
    }

    // Clears the keep-screen-on flag on the main thread
    private fun runOnMainThread() {
        val action = Runnable { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        // On the main thread the flag is cleared at once; any other thread posts the same action
        // through runOnUiThread.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            action.run()
            return
        }
        runOnUiThread(action)
    }
}
