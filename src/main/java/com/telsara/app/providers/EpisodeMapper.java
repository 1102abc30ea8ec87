/*
 * Wraps an episode-number range as a Function1 over Episode and sends it to the
 * applyEpisodeNumbers of TmdbProvider$load$2 or of DirectMovieBoxProvider, depending on kind.
 */
package com.telsara.app.providers;

import kotlin.jvm.functions.Function1;

public final class EpisodeMapper implements Function1 {
    public final int kind;
    public final int start;
    public final int end;
    
    /**
     * The third argument is kind and the first two are start and end, so new EpisodeMapper(1, 12,
     * 0) routes to the TmdbProvider$load$2 variant.
     */
    public EpisodeMapper(int i, int i2, int i3) {
        this.kind = i3;
        this.start = i;
        this.end = i2;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0:
                return TmdbProvider$load$2.applyEpisodeNumbers(
                    this.start,
                    this.end,
                    (Episode) object
                );
            default:
                return DirectMovieBoxProvider.applyEpisodeNumbers(
                    this.start,
                    this.end,
                    (Episode) object
                );
        }
    }
}
