/*
 * Runnable that defers one of two three-object calls chosen by kind. Kind 0 passes a media period
 * id and an IOException to AdPrepareListener.a. Any other kind passes a track override map and a
 * timeline to ServerSideAdInsertionMediaSource.a. Fields are untyped and cast in run, so their
 * order must match the chosen case.
 */
package androidx.media3.exoplayer.source.ads;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource;

import collections.TrackOverrideMap;

import java.io.IOException;

public final class d_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public d_2(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.target = obj;
        this.first = obj2;
        this.second = obj3;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AdsMediaSource.AdPrepareListener.a((AdsMediaSource.AdPrepareListener) this.target, (MediaSource.MediaPeriodId) this.first, (IOException) this.second);
                return;
            default:
                ServerSideAdInsertionMediaSource.a((ServerSideAdInsertionMediaSource) this.target, (TrackOverrideMap) this.first, (Timeline) this.second);
                return;
        }
    }
}
