package com.telsara.app.providers;

import callback.ClickCallback;

/**
 * Forwards an ExtractorLink and the stored callback to DirectMovieBoxProvider for kind 0, and
 * otherwise to MovieBoxProvider.
 */
public final class ExtractorLinkMapper implements ClickCallback {
    public final int kind;
    public final ClickCallback callback;
    
    public ExtractorLinkMapper(int i, ClickCallback cb) {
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
