/*
 * Runnable that passes a stored ads media source and its component listener to one of two static
 * AdsMediaSource methods, chosen by kind: 0 calls b, and any other value calls e. The same pair
 * can be posted either way just by changing kind.
 */
package androidx.media3.exoplayer.source.ads;

public final class c_2 implements Runnable {
    public final int kind;
    public final AdsMediaSource source;
    public final AdsMediaSource.ComponentListener listener;

    public c_2(AdsMediaSource adsMediaSource, AdsMediaSource.ComponentListener componentListener, int i) {
        this.kind = i;
        this.source = adsMediaSource;
        this.listener = componentListener;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AdsMediaSource.b(this.source, this.listener);
                return;
            default:
                AdsMediaSource.e(this.source, this.listener);
                return;
        }
    }
}
