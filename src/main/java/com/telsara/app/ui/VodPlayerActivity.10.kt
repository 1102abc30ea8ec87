/*
 * Builds and starts a media3 ExoPlayer for a video-on-demand stream, and keeps the centre
 * play/pause buttons and their D-pad focus links matching the player's state. initializePlayer
 * tears down any previous player and builds an OkHttp-backed data source whose headers come from
 * the StreamInfo chosen by episodeIndex, or from intent extras when there is none. It then sets
 * audio and subtitle track preferences from shared preferences, picks a media source (a merged
 * video and audio pair for some offline files) and decides how playback starts. It resumes from
 * resumePosition, from a saved PlaybackState, or from the start, or it hands off to
 * loadProgressAndPlay in a coroutine. centerButton and setPlayingState read the player's playing
 * state, so they give current answers only after initializePlayer has assigned exoPlayer.
 */
package com.telsara.app.ui

import android.app.Dialog
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.telsara.app.R
import com.telsara.app.providers.DirectMovieBoxProvider
import crash.CrashReporter
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import progress.PlaybackState

// Playback start-up for VodPlayerActivity: releasing any old player, building the HTTP data
// source, headers and track selection, resuming or starting the stream, and the helpers that
// show or hide the centre buttons.
// Members used here but declared in other parts of the class:
//   fun applySubtitleStyle()
//   fun buildMediaItem(url: String): MediaItem
//   fun getSeasonEpisode(): Pair<Int, Int>
//   fun showError(message: String)
@UnstableApi
class VodPlayerActivity : AppCompatActivity() {

    lateinit var playerView: PlayerView
    lateinit var loadingSpinner: ProgressBar
    val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    var exoPlayer: ExoPlayer? = null
    /**
     * Indexed by episodeIndex in initializePlayer; an index past the end gives no StreamInfo, and
     * headers then come from the intent.
     */
    var videoSources: List<StreamInfo> = emptyList()
    var currentUrl: String? = null
    /**
     * One-shot start position: initializePlayer clears it before seeking, so a later rebuild of
     * the player does not seek there again.
     */
    var resumePosition: Long? = null
    /**
     * Saved progress, consulted only when resumePosition is null or not positive.
     */
    var currentStream: PlaybackState? = null
    /**
     * When true and no resume data exists, playback starts at once without looking up saved
     * progress.
     */
    var hasSubtitlesLoaded = false

    var playerController: PlayerController? = null
    var aspectRatioButton: View? = null

    var isSeries = false
    /**
     * Used only on the offline path; online playback builds its item from currentUrl instead.
     */
    var currentMediaItem: MediaItem? = null
    /**
     * These three indices all being -1 marks them as unset, and initializePlayer then copies them
     * from the saved PlaybackState.
     */
    var selectedSourceIndex = 0
    var selectedAudioIndex = 0
    var selectedSubtitleIndex = 0
    var drawerLayout: DrawerLayout? = null
    var episodeIndex = 0

    var settingsDialog: Dialog? = null
    var episodeChanging = false
    /**
     * Must be initialised before initializePlayer runs whenever a saved language preference is
     * "default", since the device language is read from it then.
     */
    lateinit var locale: Locale

    fun initializePlayer() {
        // Building a player for an activity that is closing would attach it to views that are
        // going away.
        if (isFinishing || isDestroyed) return
        
        episodeChanging = false
        
        val url = currentUrl
        if (url.isNullOrEmpty()) {
            showError("No stream URL provided")
            return
        }

        // Failures while releasing the old player are reported but do not stop the new one being
        // built, and exoPlayer is nulled either way.
        try { 
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
            exoPlayer?.release() 
        } catch (t: Throwable) { CrashReporter.report(t) }
        exoPlayer = null

        loadingSpinner.visibility = View.VISIBLE

        // A new client with 8-second connect and read timeouts is built on every call.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        val okHttpDataSource = OkHttpDataSource.Factory(okHttpClient)
        // DefaultDataSource routes http(s) through OkHttp while still reading local file URIs,
        // which the offline path needs.
        val dataSourceFactory = DefaultDataSource.Factory(this, okHttpDataSource)

        val videoSource = videoSources.getOrNull(episodeIndex)
        
        val requestHeaders = mutableMapOf<String, String>()
        if (videoSource != null) {
            val referer = videoSource.referer
            val headers = videoSource.headers
            if (headers != null) {
                // Headers with blank values are dropped rather than sent empty.
                headers.forEach { (key, value) ->
                    if (value.isNotBlank()) requestHeaders[key] = value
                }
            }
            // The stream's own referer overrides any Referer in its header map, and a null or
            // blank one removes that entry. The intent's Referer is used only when there is no
            // StreamInfo.
            if (referer != null && referer.isNotBlank()) {
                requestHeaders["Referer"] = referer
            } else {
                requestHeaders.remove("Referer")
            }
        } else {
            val intentReferer = intent.getStringExtra("Referer")?.takeIf { it.isNotBlank() }
            if (intentReferer != null) {
                requestHeaders["Referer"] = intentReferer
            }
        }
        
        // Lookup order is "User-Agent", then "user-agent" in the stream headers, then the intent
        // extra. The provider default applies only when the stream has no header map at all, so a
        // header map lacking an agent leaves userAgent null.
        var userAgent = videoSource?.headers?.get("User-Agent")
            ?: videoSource?.headers?.get("user-agent")
            ?: intent.getStringExtra("User-Agent")
        
        if (userAgent == null && videoSource?.headers == null) {
            userAgent = DirectMovieBoxProvider.getUserAgent()
        }
        
        okHttpDataSource.setUserAgent(userAgent)
        // Agent keys are stripped because the agent is set separately through setUserAgent.
        if (requestHeaders.isNotEmpty()) {
            requestHeaders.remove("User-Agent")
            requestHeaders.remove("user-agent")
            okHttpDataSource.setDefaultRequestProperties(requestHeaders)
        }
        
        // A copy for logging only, with the agent added back so the log shows everything sent.
        val debugHeaders = mutableMapOf<String, String>()
        debugHeaders.putAll(requestHeaders)
        if (userAgent != null && userAgent.isNotBlank()) {
            debugHeaders["User-Agent"] = userAgent
        }
        Log.d("VodPlayer", "Playing link: $url")
        Log.d("VodPlayer", "Headers: $debugHeaders")

        // The resize mode comes from the intent and falls back to fit.
        var scaleType = intent.getIntExtra("resize_mode", AspectRatioFrameLayout.RESIZE_MODE_FIT)
        playerView.resizeMode = scaleType

        // The player keeps 5 to 30 seconds of buffer, starts after 1.5 seconds, restarts after a
        // rebuffer once 3 seconds are held, and lets the time limits take priority over size
        // limits.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(5000, 30000, 1500, 3000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val prefs = applicationContext.getSharedPreferences("telsara_prefs", Context.MODE_PRIVATE)
        // Stored values are "off", "default" or a language code.
        val savedAudioLang = prefs.getString("vod_pref_audio_lang", "default") ?: "default"
        val savedSubLang = prefs.getString("vod_pref_sub_lang", "default") ?: "default"

        val trackSelector = DefaultTrackSelector(this)
        // Allows subtitle tracks with no declared language to be picked.
        var builder = trackSelector.buildUponParameters()
            .setSelectUndeterminedTextLanguage(true)
        // For audio, "off" only skips setting a preference and does not disable audio. "default"
        // uses the device language, so a locale of en-US gives "en".
        if (savedAudioLang != "off") {
            val langCode = if (savedAudioLang != "default") savedAudioLang else locale.language.lowercase()
            builder = builder.setPreferredAudioLanguage(langCode)
        }
        
        // For subtitles, "off" disables the whole text track type. Otherwise text is explicitly
        // re-enabled so that no earlier disable carries over.
        if (savedSubLang == "off") {
            builder = builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            builder = builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            val subLangCode = if (savedSubLang != "default") savedSubLang else locale.language.lowercase()
            builder = builder.setPreferredTextLanguage(subLangCode)
        }
        
        trackSelector.setParameters(builder)

        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true)

        // Constant-bitrate seeking allows approximate seeks in files that have no seek index.
        val extractorsFactory = DefaultExtractorsFactory()
            .setFragmentedMp4ExtractorFlags(16)
            .setConstantBitrateSeekingEnabled(true)

        val mediaSourceFactory = DefaultMediaSourceFactory(this, extractorsFactory)
            .setDataSourceFactory(dataSourceFactory)

        exoPlayer = ExoPlayer.Builder(this)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
            .apply {
                // Each new player gets a fresh audio session id.
                setAudioSessionId(audioManager.generateAudioSessionId())
            }

        playerView.player = exoPlayer
        // Called only once the player is attached to the view.
        applySubtitleStyle()

        // Each time the controller is shown or hidden, and once after the next layout, focus moves
        // to whichever centre button is showing. Errors there are ignored.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            try {
                centerButton()?.requestFocus()
            } catch (_: Throwable) {}
        })
        playerView.post {
            try {
                centerButton()?.requestFocus()
            } catch (_: Throwable) {}
        }

        val currentItemFromController = currentMediaItem
        val isOffline = intent.getBooleanExtra("extra_offline", false)
        // The offline path needs both the extra_offline flag and a prepared currentMediaItem.
        // Otherwise an item is built from the URL.
        if (isOffline && currentItemFromController != null) {
            val itemUri = currentItemFromController.localConfiguration?.uri
            val itemPath = itemUri?.path
            if (itemPath != null && itemUri.scheme == "file") {
                // Offline downloads may keep the audio track in a separate ".audio.mp4" file
                val audioPath = itemPath.replace(".mp4", ".audio.mp4")
                val audioFile = File(audioPath)

                if (audioFile.exists()) {
                    val audioUri = Uri.fromFile(audioFile)
                    val audioItem = MediaItem.fromUri(audioUri)

                    val videoSource = mediaSourceFactory.createMediaSource(currentItemFromController)
                    val audioSource = mediaSourceFactory.createMediaSource(audioItem)

                    // Both sources are played together as one timeline.
                    val mergedSource = MergingMediaSource(videoSource, audioSource)
                    exoPlayer?.setMediaSource(mergedSource)
                } else {
                    exoPlayer?.setMediaItem(currentItemFromController)
                }
            } else {
                exoPlayer?.setMediaItem(currentItemFromController)
            }
        } else {
            exoPlayer?.setMediaItem(buildMediaItem(url))
        }

        // The content id comes from the first extra present. Offline playback gets an "offline:"
        // prefix, so its id differs from the online one.
        val movieUrl = intent.getStringExtra("movie_url")
            ?: intent.getStringExtra("vod_url")
            ?: intent.getStringExtra("extra_content_id")

        val mediaId = if (isOffline && movieUrl != null) {
            "offline:$movieUrl"
        } else {
            movieUrl
        }

        val resumePos = resumePosition
        val currentStreamState = currentStream

        // Start-up priority is an explicit resume position, then saved state, then loaded
        // subtitles, then an asynchronous progress lookup, then a plain start.
        if (resumePos != null && resumePos > 0) {
            resumePosition = null
            exoPlayer?.seekTo(resumePos)
            
            exoPlayer?.prepare()
            exoPlayer?.playWhenReady = true
            exoPlayer?.play()
            
        } else if (currentStreamState != null) {
            if (currentStreamState.positionMs > 0) {
                val duration = currentStreamState.durationMs
                // Positions within 30 seconds of the end start from zero. With a duration of
                // 600000, a position of 580000 fails 580000 < 570000. An unknown duration (0 or
                // less) always resumes.
                if (duration <= 0 || currentStreamState.positionMs < duration - 30000) {
                    exoPlayer?.seekTo(currentStreamState.positionMs)
                    
                    Toast.makeText(this, "Resuming playback...", Toast.LENGTH_SHORT).show()
                }
            }
            // Saved selections apply only when none has been chosen yet.
            if (selectedSourceIndex == -1 && selectedAudioIndex == -1 && selectedSubtitleIndex == -1) {
                selectedSourceIndex = currentStreamState.sourceIndex
                selectedAudioIndex = currentStreamState.audioIndex
                selectedSubtitleIndex = currentStreamState.subtitleIndex
            }
            exoPlayer?.prepare()
            exoPlayer?.playWhenReady = true
            exoPlayer?.play()
            
        } else if (hasSubtitlesLoaded) {
            exoPlayer?.prepare()
            exoPlayer?.playWhenReady = true
            exoPlayer?.play()
        } else if (mediaId != null) {
            // These values are captured now, so the coroutine uses the episode as it was at this
            // call.
            val series = isSeries
            val (s, e) = getSeasonEpisode()
            lifecycleScope.launch(Dispatchers.Main) {
                loadProgressAndPlay(series, mediaId, s, e)
            }
        } else {
            exoPlayer?.prepare()
            exoPlayer?.playWhenReady = true
            exoPlayer?.play()
        }

        // The listener is added after playback is requested. Each call builds a new player, so
        // each player receives exactly one listener.
        exoPlayer?.addListener(PlayerEventListener())
    }

    /**
     * Calls showError directly on the main thread and posts it there from any other thread.
     */
    fun postError(msg: String) = if (Looper.myLooper() == Looper.getMainLooper()) showError(msg) else runOnUiThread { showError(msg) }

    /**
     * Returns the pause button while playing and the play button otherwise, falling back to the
     * other button if the preferred one is absent from the layout.
     */
    fun centerButton(): View? {
        val playBtn = playerView.findViewById<View>(R.id.btn_center_play)
        val pauseBtn = playerView.findViewById<View>(R.id.btn_center_pause)
        val isPlaying = exoPlayer?.isPlaying == true
        return if (isPlaying) pauseBtn ?: playBtn else playBtn ?: pauseBtn
    }

    /**
     * Shows one of each play/pause pair and makes the hidden custom button unfocusable. If that
     * button held focus, focus moves to its visible partner.
     */
    fun setPlayingState(isPlaying: Boolean) {
        val playExoBtn = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_play)
        val pauseExoBtn = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_pause)
        val playCustomBtn = playerView.findViewById<ImageButton>(R.id.btn_center_play)
        val pauseCustomBtn = playerView.findViewById<ImageButton>(R.id.btn_center_pause)

        // Focus is read before any visibility changes, so it reflects the button the user was on.
        val playFocused = (playCustomBtn?.hasFocus() == true) || (playExoBtn?.hasFocus() == true)
        val pauseFocused = (pauseCustomBtn?.hasFocus() == true) || (pauseExoBtn?.hasFocus() == true)

        if (isPlaying) {
            playExoBtn?.visibility = View.INVISIBLE
            pauseExoBtn?.visibility = View.VISIBLE
            playCustomBtn?.visibility = View.INVISIBLE
            pauseCustomBtn?.visibility = View.VISIBLE
            
            playCustomBtn?.isFocusable = false
            pauseCustomBtn?.isFocusable = true
            if (playFocused) pauseCustomBtn?.requestFocus()
        } else {
            playExoBtn?.visibility = View.VISIBLE
            pauseExoBtn?.visibility = View.INVISIBLE
            playCustomBtn?.visibility = View.VISIBLE
            pauseCustomBtn?.visibility = View.INVISIBLE
            
            playCustomBtn?.isFocusable = true
            pauseCustomBtn?.isFocusable = false
            if (pauseFocused) playCustomBtn?.requestFocus()
        }

        // The rewind, fast-forward, progress and aspect buttons are re-pointed at the visible
        // centre button, so D-pad moves never land on a hidden one.
        val centerId = if (isPlaying) R.id.btn_center_pause else R.id.btn_center_play
        val rewBtn = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_rew)
        rewBtn?.nextFocusRightId = centerId
        val ffwdBtn = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_ffwd)
        ffwdBtn?.nextFocusLeftId = centerId
        val progressBtn = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_progress)
        progressBtn?.nextFocusUpId = centerId
        aspectRatioButton?.nextFocusDownId = centerId
    }

    companion object {
        /**
         * Matches runs of whitespace.
         */
        @JvmField
        val MULTI_SPACE_REGEX = Regex("\\s+")

        /**
         * Matches runs of characters that are neither Unicode letters nor digits.
         */
        @JvmField
        val NON_WORD_REGEX = Regex("[^\\p{L}\\p{N}]+")
    }
}
