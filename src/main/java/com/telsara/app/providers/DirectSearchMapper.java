/*
 * Adapts a DirectItemStub into a Function1 over SearchResponse, with kind selecting the mapping.
 */
package com.telsara.app.providers;

import kotlin.jvm.functions.Function1;

public final class DirectSearchMapper implements Function1 {
    public final int kind;
    public final DirectMovieBoxProvider.DirectItemStub stub;
    
    /**
     * Takes the stub first and kind second.
     */
    public DirectSearchMapper(DirectMovieBoxProvider.DirectItemStub directItemStub, int i) {
        this.kind = i;
        this.stub = directItemStub;
    }

    @Override
    public final Object invoke(Object object) {
        // Kind 0 calls toSearchItems; every other value, not just 1, falls through to
        // toSearchStubs.
        switch (this.kind) {
            case 0:
                return DirectMovieBoxProvider.DirectItemStub.toSearchItems(
                    this.stub,
                    (SearchResponse) object
                );
            default:
                return DirectMovieBoxProvider.DirectItemStub.toSearchStubs(
                    this.stub,
                    (SearchResponse) object
                );
        }
    }
}
