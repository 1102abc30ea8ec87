/*
 * Binds a set and a callback into a Function1. Kinds 0 and 1 hand a SubtitleFile or an
 * ExtractorLink to the MultiSourceManager$fetchLinks$2$jobs$1$1 callbacks, and any other kind
 * hands a SubtitleFile to DirectMovieBoxProvider.directSubtitleCallback.
 */
package com.telsara.app.providers;

import kotlin.jvm.functions.Function1;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SubtitleLinkMapper implements Function1 {
    public final int kind;
    /**
     * The same set instance is passed to every invocation of this mapper.
     */
    public final Set set;
    public final Function1 callback;
    
    public SubtitleLinkMapper(Set set, Function1 cb, int i) {
        this.kind = i;
        this.set = set;
        this.callback = cb;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0:
                return MultiSourceManager$fetchLinks$2$jobs$1$1.subtitleFileCallback(
                    this.set,
                    this.callback,
                    (SubtitleFile) object
                );
            case 1:
                return MultiSourceManager$fetchLinks$2$jobs$1$1.extractorLinkCallback(
                    this.set,
                    this.callback,
                    (ExtractorLink) object
                );
            default:
                // Any kind other than 0 or 1 needs set to be a LinkedHashSet; any other Set type
                // fails the cast with ClassCastException.
                return DirectMovieBoxProvider.directSubtitleCallback(
                    (LinkedHashSet) this.set,
                    this.callback,
                    (SubtitleFile) object
                );
        }
    }
}
