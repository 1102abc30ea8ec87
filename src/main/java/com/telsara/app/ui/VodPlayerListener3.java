/*
 * Player listener that waits for the VOD player to become ready, then moves playback to a position
 * held since construction and detaches itself. The player is not captured; it is fetched from the
 * activity through getExoPlayer each time it is needed. As a result, the seek and the removal act
 * on whatever player the activity holds at that moment. Every other callback only forwards to the
 * interface default, which in media3 is an empty method, so none of them changes playback or
 * state.
 */
package com.telsara.app.ui;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import java.util.List;

/**
 * One-shot listener: on the first ready state it seeks to seekPosition and then unregisters
 * itself. Every other callback goes to the Player.Listener default unchanged.
 */
public final class VodPlayerListener3 implements Player.Listener {
    /**
     * Read only when the ready state arrives; holding it keeps the activity reachable for as long
     * as the player keeps this listener.
     */
    public final VodPlayerActivity activity;

    /**
     * Milliseconds within the current media item, as Player.seekTo(long) expects.
     */
    public final long seekPosition;

    /**
     * Stores both values only; adding this listener to the player is left to whoever creates it.
     */
    public VodPlayerListener3(VodPlayerActivity vodPlayerActivity, long position) {
        activity = vodPlayerActivity;
        seekPosition = position;
    }

    /**
     * This and the following forwarding overrides add no behavior, and removing one would have the
     * same effect. New logic belongs only in the callback it concerns.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onAvailableCommandsChanged(Player.Commands commands) {
        Player.Listener.super.onAvailableCommandsChanged(commands);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onEvents(Player player, Player.Events events) {
        // onEvents arrives after the individual callbacks of the same batch and is likewise passed
        // through.
        Player.Listener.super.onEvents(player, events);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onIsPlayingChanged(boolean isPlaying) {
        // Play and pause changes are ignored; only the playback state decides when the seek
        // happens.
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    /**
     * Older loading callback that media3 deprecates in favor of onIsLoadingChanged; both are
     * passed through.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    /**
     * A move to another item before ready does not cancel the listener; the seek then applies to
     * the item that is current when ready arrives.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // A playWhenReady change does not count as ready; the seek waits for state 3 alone.
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    /**
     * Only state 3 (Player.STATE_READY) acts; other states are dropped and, unlike the other
     * callbacks, not passed to the Player.Listener default.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackStateChanged(int playbackState) {
        // Example: states 2 then 3 seek once. A later rebuffer, 2 then 3 again, does nothing,
        // because the listener has been removed by then.
        if (playbackState == 3) {
            // Null means the activity holds no player now, and the seek is skipped.
            Player exoPlayer = activity.getExoPlayer();
            if (exoPlayer != null) {
                exoPlayer.seekTo(seekPosition);
            }
            // Fetched again instead of reusing exoPlayer. If it is null, removal is skipped and
            // the listener stays on whichever player still holds it.
            Player exoPlayer2 = activity.getExoPlayer();
            if (exoPlayer2 != null) {
                // Removing the listener after the seek keeps later ready states, including any the
                // seek itself causes, from seeking back to the same position.
                exoPlayer2.removeListener(this);
            }
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackSuppressionReasonChanged(int reason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(reason);
    }

    /**
     * Errors are only forwarded; a player that fails before reaching ready keeps this listener,
     * and the seek never happens.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerError(PlaybackException playbackException) {
        Player.Listener.super.onPlayerError(playbackException);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerErrorChanged(PlaybackException playbackException) {
        Player.Listener.super.onPlayerErrorChanged(playbackException);
    }

    /**
     * Deprecated combined form of the state callbacks; its state argument does not trigger the
     * seek, only onPlaybackStateChanged does.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    /**
     * Single-argument form that media3 deprecates; the three-argument overload at the end of the
     * class replaces it.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    /**
     * The seek is tied to the ready state alone, not to the first rendered frame.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTimelineChanged(Timeline timeline, int reason) {
        // Timeline changes are forwarded without touching the pending seek.
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(trackSelectionParameters);
    }

    /**
     * Track changes are forwarded only; the stored position is never adjusted to track or duration
     * data.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }

    /**
     * Older cue callback taking a raw list; media3 deprecates it in favor of the CueGroup form
     * above.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onCues(List list) {
        Player.Listener.super.onCues(list);
    }

    /**
     * Newer discontinuity form that carries the old and new positions; like the rest, it is
     * forwarded unchanged.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int reason) {
        Player.Listener.super.onPositionDiscontinuity(positionInfo, positionInfo2, reason);
    }
}
