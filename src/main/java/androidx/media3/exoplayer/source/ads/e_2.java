/*
 * Runnable that picks one of three two-object calls by kind. 0 passes a media period id to
 * AdPrepareListener.b, and 1 passes an ad playback state to ComponentListener.a. Any other kind
 * passes a timeline to AdsMediaSource.c. The pair is cast inside run, so a mismatched pair fails
 * there rather than at construction.
 */
package androidx.media3.exoplayer.source.ads;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource;

public final class e_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public e_2(int i, Object obj, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AdsMediaSource.AdPrepareListener.b((AdsMediaSource.AdPrepareListener) this.target, (MediaSource.MediaPeriodId) this.argument);
                return;
            case 1:
                AdsMediaSource.ComponentListener.a((AdsMediaSource.ComponentListener) this.target, (AdPlaybackState) this.argument);
                return;
            default:
                AdsMediaSource.c((AdsMediaSource) this.target, (Timeline) this.argument);
                return;
        }
    }
}
