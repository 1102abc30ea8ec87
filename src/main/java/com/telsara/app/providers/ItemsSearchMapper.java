/*
 * Adapts MovieBoxProvider.Items into a Function1 over SearchResponse, with kind choosing the
 * conversion.
 */
package com.telsara.app.providers;

import kotlin.jvm.functions.Function1;

public final class ItemsSearchMapper implements Function1 {
    public final int kind;
    public final MovieBoxProvider.Items items;
    
    public ItemsSearchMapper(MovieBoxProvider.Items items, int i) {
        this.kind = i;
        this.items = items;
    }

    @Override
    public final Object invoke(Object object) {
        // Kind 0 gives toSearchStubs and any other value gives toSearchItems, the reverse of
        // DirectSearchMapper.
        switch (this.kind) {
            case 0:
                return MovieBoxProvider.Items.toSearchStubs(
                    this.items,
                    (SearchResponse) object
                );
            default:
                return MovieBoxProvider.Items.toSearchItems(
                    this.items,
                    (SearchResponse) object
                );
        }
    }
}
