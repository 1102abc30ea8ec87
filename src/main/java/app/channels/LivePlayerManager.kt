/*
 * Keeps one process-wide ExoPlayer for live channels, plus an optional second player for a
 * per-channel external audio track while the main player is muted. play builds the main player on
 * first use, binds it to the attached PlayerView, loads the source and then calls
 * setupExternalAudio, which reads the channel's audio URL and offset from preferences. attachView
 * and detachView move the single player between views, honouring PiP, and setFullscreen and
 * setPipActive notify the registered visibility handlers. syncExternalAudio corrects audio drift
 * only when called. stopAll stops both players but keeps the main one for reuse.
 */
package app.channels

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.PlayerView
import com.telsara.app.ui.InlinePlayerVisibilityHandler
import com.telsara.app.ui.SmartDataSourceFactory

object LivePlayerManager {
    /**
     * Built lazily by getOrCreateMainPlayer; stopAll only stops it and never releases it.
     */
    var mainPlayer: ExoPlayer? = null
    /**
     * Non-null only while the current channel has an external audio URL; it is replaced on each
     * setupExternalAudio call.
     */
    var externalAudioPlayer: ExoPlayer? = null
    /**
     * -1 means nothing is playing; play sets it and stopAll resets it.
     */
    @JvmField var currentChannelId: Int = -1
    var currentUrl: String? = null
    /**
     * When false, setupExternalAudio tears the external player down and restores the main volume,
     * and resume and syncExternalAudio leave any external player untouched.
     */
    var externalAudioEnabled: Boolean = true
    /**
     * Milliseconds the external audio trails the video; read per channel in setupExternalAudio and
     * used by syncExternalAudio.
     */
    var audioOffsetMs: Long = 0L
    @JvmField
    var isFullscreen: Boolean = false
    /**
     * While true, attachView refuses to move the player to a different view unless the call is
     * marked internal.
     */
    @JvmField
    var isPipActive: Boolean = false
    
    /**
     * The single view bound to mainPlayer; attachView and detachView keep this in step with
     * view.player.
     */
    var attachedView: PlayerView? = null
    /**
     * Notified on each fullscreen or PiP change, always iterated over a copy.
     */
    val modeListeners = ArrayList<InlinePlayerVisibilityHandler>()

    @JvmStatic fun resume() {
        mainPlayer?.let { player ->
            if (player.playbackState == Player.STATE_ENDED) {
                // An ended player is first moved to its default position, which is the live edge
                // for a live stream, because play alone would not restart ended media.
                player.seekToDefaultPosition()
            }
            player.playWhenReady = true
            player.play()
        }
        externalAudioPlayer?.let { player ->
            if (externalAudioEnabled) {
                if (player.playbackState == Player.STATE_ENDED) {
                    player.seekToDefaultPosition()
                }
                player.playWhenReady = true
                player.play()
            }
        }
    }

    /** Pauses the shared player and its external audio, keeping both and their media. */
    fun pause() {
        mainPlayer?.pause()
        externalAudioPlayer?.pause()
    }

    /** The shared main player: play and the full-screen player take it, built on the first call. */
    fun getOrCreateMainPlayer(context: Context): ExoPlayer {
        return mainPlayer ?: run {
            // The application context is used because the player outlives any activity that
            // requests it.
            val appContext = context.applicationContext
            val bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(appContext)
            val mediaSourceFactory = SmartDataSourceFactory()
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 45_000, 1_500, 2_000)
                .setBackBuffer(5_000, false)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
            val renderersFactory = DefaultRenderersFactory(appContext)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true)
            val extractorsFactory = DefaultExtractorsFactory()
                .setTsExtractorFlags(89)
            val trackSelector = DefaultTrackSelector(appContext)
            val locales = appContext.resources.configuration.locales
            // The first system locale's language sets the preferred audio track; "eng" is used
            // only when no locale is present.
            val systemLanguage = locales[0]?.language ?: "eng"
            // Lets tracks beyond reported decoder or audio limits be chosen, and allows adaptive
            // switching across MIME types and sample rates, so unusual live streams can still
            // play.
            trackSelector.setParameters(
                trackSelector.buildUponParameters()
                    .setPreferredAudioLanguage(systemLanguage)
                    .setSelectUndeterminedTextLanguage(true)
                    .setExceedRendererCapabilitiesIfNecessary(true)
                    .setExceedAudioConstraintsIfNecessary(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setAllowAudioMixedSampleRateAdaptiveness(true)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setForceHighestSupportedBitrate(false)
            )
            ExoPlayer.Builder(appContext)
                .setRenderersFactory(renderersFactory)
                .setUseLazyPreparation(true)
                .setMediaSourceFactory(DefaultMediaSourceFactory(mediaSourceFactory, extractorsFactory))
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    false,
                )
                .build().also { newPlayer ->
                    newPlayer.addListener(InlinePlayerListener())
                    // Stored before returning, so every later call reuses this instance.
                    mainPlayer = newPlayer
                }
        }
    }

    fun play(
        context: Context,
        url: String,
        channelId: Int,
        mediaSource: MediaSource
    ) {
        val player = getOrCreateMainPlayer(context)
        currentChannelId = channelId
        currentUrl = url

        // The view is pointed at the player before new media loads, so the first frames render
        // into it.
        attachedView?.player = player
        
        player.setMediaSource(mediaSource)
        player.prepare()
        player.playWhenReady = true
        
        // Runs after prepare because it may mute the main player and call play on it.
        setupExternalAudio(context, channelId)
    }

    @JvmStatic fun attachView(view: PlayerView, isInternal: Boolean = false) {
        // During PiP, a different view outside the manager cannot take the player away from the
        // PiP window.
        if (isPipActive && !isInternal && attachedView != null && attachedView != view) {
            Log.d("LivePlayerManager", "Skipping attachPlayerView because PiP is active")
            return
        }
        if (attachedView != view) {
            // The old surface is cleared and the old view unbound before switching, so one player
            // never renders into two views.
            mainPlayer?.clearVideoSurface()
            attachedView?.player = null
            attachedView = view
        }
        // An internal call rebinds even when the view already holds the player, which forces the
        // view to reconnect its surface.
        if (view.player != mainPlayer || isInternal) {
            view.player = mainPlayer
        }
    }

    fun detachView(view: PlayerView) {
        // Only the currently attached view can detach; a call from any other view does nothing.
        if (attachedView == view) {
            mainPlayer?.clearVideoSurface()
            view.player = null
            attachedView = null
        }
    }

    fun setFullscreen(value: Boolean) {
        // Listeners fire only on a real change. The copy lets a handler register or unregister
        // during the loop without disturbing it.
        if (isFullscreen != value) {
            isFullscreen = value
            val snapshot = ArrayList(modeListeners)
            snapshot.forEach { it.updatePlaybackForVisibility(isFullscreen, isPipActive) }
        }
    }

    fun setPipActive(value: Boolean) {
        // Same change check and copy as setFullscreen; every handler receives both flags.
        if (isPipActive != value) {
            isPipActive = value
            val snapshot = ArrayList(modeListeners)
            snapshot.forEach { it.updatePlaybackForVisibility(isFullscreen, isPipActive) }
        }
    }

    fun setupExternalAudio(context: Context, channelId: Int) {
        val prefs = context.applicationContext.getSharedPreferences("telsara_prefs", 0)
        // Channel ids of 0 or below get an empty URL, so the else branch tears down any external
        // player.
        val audioUrl = if (channelId > 0) prefs.getString("live_ext_audio_url_$channelId", "") ?: "" else ""
        val offsetMs = if (channelId > 0) prefs.getLong("live_ext_audio_offset_$channelId", 0L) else 0L
        audioOffsetMs = offsetMs

        if (audioUrl.isNotBlank() && externalAudioEnabled) {
            Log.d("LivePlayerManager", "Setting up external audio: $audioUrl (offset=${offsetMs}ms)")
            // The main player is muted so only the external track is heard.
            mainPlayer?.volume = 0f
            
            // Any earlier external player is released first; players are never reused across
            // channels.
            externalAudioPlayer?.release()
            externalAudioPlayer = null
            
            // The format is matched on the URL path, then anywhere in the raw URL, so query
            // strings still match. Cases run in order, so "a.mp3?x=.m3u8" is treated as HLS.
            val urlLower = (android.net.Uri.parse(audioUrl).path ?: "").lowercase()
            var audioMimeType: String? = null
            
            when {
                urlLower.endsWith(".m3u8") || audioUrl.contains(".m3u8") -> audioMimeType = MimeTypes.APPLICATION_M3U8
                urlLower.endsWith(".mpd") || audioUrl.contains(".mpd") -> audioMimeType = MimeTypes.APPLICATION_MPD
                urlLower.endsWith(".mp3") || audioUrl.contains(".mp3") -> audioMimeType = MimeTypes.AUDIO_MPEG
                urlLower.endsWith(".aac") || audioUrl.contains(".aac") -> audioMimeType = MimeTypes.AUDIO_AAC
                urlLower.endsWith(".ogg") || audioUrl.contains(".ogg") -> audioMimeType = MimeTypes.AUDIO_OGG
                urlLower.endsWith(".wav") || audioUrl.contains(".wav") -> audioMimeType = MimeTypes.AUDIO_WAV
                urlLower.endsWith(".flac") || audioUrl.contains(".flac") -> audioMimeType = MimeTypes.AUDIO_FLAC
                // These two match only on the path ending; with no match the MIME stays null and
                // the media source factory infers the format from the URI.
                urlLower.endsWith(".ac3") || urlLower.endsWith(".eac3") -> audioMimeType = MimeTypes.AUDIO_AC3
            }
            
            val mediaSourceFactory = DefaultMediaSourceFactory(
                SmartDataSourceFactory(),
                DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
            )
            
            val player = ExoPlayer.Builder(context.applicationContext)
                .setMediaSourceFactory(mediaSourceFactory)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                    true
                )
                .build()
            
            player.addListener(PlayerEventForwarder())
            externalAudioPlayer = player
            
            val mediaItemBuilder = MediaItem.Builder().setUri(Uri.parse(audioUrl))
            if (audioMimeType != null) {
                mediaItemBuilder.setMimeType(audioMimeType)
            }
            player.setMediaItem(mediaItemBuilder.build())
            player.volume = 1f
            player.prepare()
            player.playWhenReady = true
            
            // Restarts the muted main player so video and external audio run together.
            mainPlayer?.play()
        } else {
            // Without an external track, the main player's own audio is restored.
            mainPlayer?.volume = 1f
            externalAudioPlayer?.release()
            externalAudioPlayer = null
        }
    }

    @JvmStatic fun syncExternalAudio() {
        val main = mainPlayer ?: return
        val ext = externalAudioPlayer ?: return
        if (!externalAudioEnabled) return
        try {
            // Keep the external audio aligned with the video, shifted by the channel's offset
            val videoPos = main.currentPosition
            // For example, video at 10,000 ms with an offset of 300 gives a target of 9,700.
            // External audio at 9,900 (200 ms off) is moved, but audio at 9,800 (100 ms off) is
            // left alone.
            val targetPos = videoPos - audioOffsetMs
            // Correction is skipped when the target is negative, when the external player is not
            // ready, or when its stream cannot seek.
            if (targetPos >= 0 && ext.playbackState == Player.STATE_READY && ext.isCurrentMediaItemSeekable) {
                val drift = kotlin.math.abs(ext.currentPosition - targetPos)
                if (drift > 150) {
                    ext.seekTo(targetPos)
                }
            }
        } catch (e: Exception) {
            // A failed seek is only logged, so it never reaches the caller.
            android.util.Log.w("LivePlayerManager", "Audio sync seek failed: ${e.message}")
        }
    }

    fun stopAll() {
        // The main player is stopped, not released, so getOrCreateMainPlayer reuses it; the
        // external player is released and dropped.
        mainPlayer?.stop()
        externalAudioPlayer?.stop()
        externalAudioPlayer?.release()
        externalAudioPlayer = null
        currentChannelId = -1
        currentUrl = null
    }
}
