/*
 * Coroutine body that runs after a subtitle file has been downloaded and rebuilds the current
 * media item of a VodPlayerActivity so the local file is used. create copies the captured values
 * into a fresh instance and keeps the scope in L$0. invoke creates one and runs invokeSuspend
 * straight through, because the body never suspends. The update is dropped when the activity is
 * closing, has no player, or has swapped players since the download began.
 */
package com.telsara.app.ui;

import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import java.io.File;

import kotlinx.coroutines.CoroutineScope;

public final class RemoteSubtitleApplier extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$0;
    public final VodPlayerActivity this$0;
    /**
     * Player the download was started for; it is compared by identity with the activity's current
     * player.
     */
    public final ExoPlayer $player;
    public final SubtitleSource $subtitleSource;
    public final File $subtitleFile;
    public final String $mediaUrl;
    public final boolean $logSubtitles;

    public RemoteSubtitleApplier(VodPlayerActivity vodPlayerActivity, ExoPlayer exoPlayer, SubtitleSource subtitleSource, File file, String mediaUrl, boolean logSubtitles, Continuation continuation) {
        super(2, continuation);
        this.this$0 = vodPlayerActivity;
        this.$player = exoPlayer;
        this.$subtitleSource = subtitleSource;
        this.$subtitleFile = file;
        this.$mediaUrl = mediaUrl;
        this.$logSubtitles = logSubtitles;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        RemoteSubtitleApplier remoteSubtitleApplier = new RemoteSubtitleApplier(this.this$0, this.$player, this.$subtitleSource, this.$subtitleFile, this.$mediaUrl, this.$logSubtitles, continuation);
        remoteSubtitleApplier.L$0 = scope;
        return remoteSubtitleApplier;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        RemoteSubtitleApplier remoteSubtitleApplier = (RemoteSubtitleApplier) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        remoteSubtitleApplier.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        VodPlayerActivity vodPlayerActivity = this.this$0;
        Unit unit = Unit.INSTANCE;
        if (!vodPlayerActivity.isFinishing() && !vodPlayerActivity.isDestroyed()) {
            Player player = vodPlayerActivity.player;
            if (player != null) {
                if (player != this.$player) {
                    Log.w("VodPlayer", "Player was re-initialized during subtitle download, skipping obsolete update");
                    return unit;
                }
                String subtitleUri = "file://" + this.$subtitleFile.getAbsolutePath();
                SubtitleSource subtitleSource = this.$subtitleSource;
                boolean playWhenReady = true;
                // activeSubtitleSource is replaced before buildMediaItem is called, with a copy
                // made by SubtitleSource.copy from the source and the local URI.
                vodPlayerActivity.activeSubtitleSource = SubtitleSource.copy(subtitleSource, null, subtitleUri, 1);
                String mediaUrl = this.$mediaUrl;
                Object outcome;
                try {
                    // Position is captured before setMediaItem and clamped at 0, so the rebuilt
                    // item resumes where playback was. A reported -1 would start at 0.
                    long currentPosition = player.getCurrentPosition();
                    if (currentPosition < 0L) {
                        currentPosition = 0L;
                    }
                    // Playback resumes when the player either wanted to play or was playing. It
                    // stays paused after prepare only when both are false.
                    if (!player.getPlayWhenReady() && !player.isPlaying()) {
                        playWhenReady = false;
                    }
                    player.setMediaItem(vodPlayerActivity.buildMediaItem(mediaUrl), currentPosition);
                    // Clear text track overrides and make sure text tracks (type 3) are enabled
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(3).setTrackTypeDisabled(3, false).build());
                    // prepare follows setMediaItem so that the new item carrying the subtitle is
                    // loaded; the earlier play intent is restored afterwards.
                    player.prepare();
                    player.setPlayWhenReady(playWhenReady);
                    if (playWhenReady) {
                        player.play();
                    }
                    if (this.$logSubtitles) {
                        vodPlayerActivity.showMessage("Subtitles: " + subtitleSource.label);
                    }
                    outcome = unit;
                } catch (Throwable failure) {
                    outcome = ResultKt.createFailure(failure);
                }
                Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                if (failure != null) {
                    Log.e("VodPlayer", "Failed applying remote subtitle to player", failure);
                }
            }
        }
        return unit;
    }
}
