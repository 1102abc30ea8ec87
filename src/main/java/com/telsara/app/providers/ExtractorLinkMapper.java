/*
 * Forwards an ExtractorLink and the held callback to mapExtractorLink, on DirectMovieBoxProvider
 * when kind is 0 and on MovieBoxProvider for any other kind.
 */
package com.telsara.app.providers;

import kotlin.jvm.functions.Function1;

public final class ExtractorLinkMapper implements Function1 {
    public final int kind;
    /**
     * Passed unchanged to whichever mapExtractorLink kind selects.
     */
    public final Function1 callback;
    
    public ExtractorLinkMapper(int i, Function1 cb) {
        this.kind = i;
        this.callback = cb;
    }

    @Override
    public final Object invoke(Object object) {
        switch (kind) {
            case 0:
                return DirectMovieBoxProvider.mapExtractorLink(
                    this.callback,
                    (ExtractorLink) object
                );
            default:
                return MovieBoxProvider.mapExtractorLink(
                    this.callback,
                    (ExtractorLink) object
                );
        }
    }
}
