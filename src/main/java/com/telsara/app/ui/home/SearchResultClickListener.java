/*
 * Forwards a click on a hero item, passing the search result given at construction. Code 0 calls
 * the hero adapter's click callback; any other code calls its long-click callback. The callback
 * field is read at click time, and the click is dropped if it is null.
 */
package com.telsara.app.ui.home;

import android.view.View;

import com.telsara.app.providers.SearchResponse;

import kotlin.jvm.functions.Function1;

public final class SearchResultClickListener implements View.OnClickListener {
    public final int action;
    public final SearchResponse response;
    public final HeroAdapter adapter;

    public SearchResultClickListener(HeroAdapter heroAdapter, SearchResponse searchResponse, int action) {
        this.action = action;
        this.adapter = heroAdapter;
        this.response = searchResponse;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        SearchResponse searchResponse = this.response;
        HeroAdapter heroAdapter = this.adapter;
        switch (action) {
            case 0:
                Function1 clickCallback = heroAdapter.onHeroClick;
                if (clickCallback != null) {
                    clickCallback.invoke(searchResponse);
                    return;
                }
                return;
            default:
                Function1 clickCallback2 = heroAdapter.onHeroLongClick;
                if (clickCallback2 != null) {
                    clickCallback2.invoke(searchResponse);
                    return;
                }
                return;
        }
    }
}
