/*
 * Serves two Function1 uses, chosen by constructor. A Seasons plus an index maps an Episode
 * through MovieBoxProvider.mapSeasonEpisode, while an index plus a List unpacks a MatchResult
 * through VidSrcExtractor.unpackPackedJsMatch. payload holds either the Seasons or the List, so
 * how invoke casts it depends on kind.
 */
package com.telsara.app.providers;

import com.telsara.app.providers.extractors.VidSrcExtractor;

import kotlin.jvm.functions.Function1;

import java.util.List;

import kotlin.text.MatchResult;

public final class SeasonEpisodeMapper implements Function1 {
    public final int kind;
    public final int index;
    public final Object payload;
    
    /**
     * Always sets kind 1, so payload is the List. Putting the int first tells this constructor
     * apart from the Seasons one.
     */
    public SeasonEpisodeMapper(int i, List list) {
        this.kind = 1;
        this.index = i;
        this.payload = list;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0:
                return MovieBoxProvider.mapSeasonEpisode(
                    (MovieBoxProvider.MediaDetail.Data.Resource.Seasons) this.payload,
                    this.index,
                    (Episode) object
                );
            default:
                return VidSrcExtractor.unpackPackedJsMatch(
                    this.index,
                    (List) this.payload,
                    (MatchResult) object
                );
        }
    }

    public SeasonEpisodeMapper(MovieBoxProvider.MediaDetail.Data.Resource.Seasons seasons, int i) {
        this.kind = 0;
        this.payload = seasons;
        this.index = i;
    }
}
