/*
 * Filters a shared list of search results down to the ones for a tab index, as a Kotlin
 * one-argument function. Each call takes the tab as an Integer and builds a fresh list of the
 * matching items in their original order. It returns at most the first 12 of them. The stored list
 * is only read.
 */
package com.telsara.app.ui.home;

import com.telsara.app.providers.SearchResponse;
import com.telsara.app.providers.TvType;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ActionClickListener implements Function1 {
    public final int action;
    public final List items;

    public ActionClickListener(int action, List list) {
        this.action = action;
        this.items = list;
    }

    @Override
    public final Object invoke(Object obj) {
        Object filtered = kotlin.collections.EmptyList.INSTANCE;
        List list = this.items;
        // The argument must be an Integer and the stored list must hold only SearchResponse items,
        // or the casts throw ClassCastException.
        int intValue = ((Integer) obj).intValue();
        if (this.action == 0) {
            int zero = HomeFragment.DEFAULT_TAB;
        }
        // Tab 0 keeps live items, 1 movies, 2 series; the result is capped at 12
        if (intValue != 0) {
            if (intValue != 1) {
                if (intValue == 2) {
                    Iterable<SearchResponse> iterable2 = list;
                    ArrayList arrayList = new ArrayList();
                    for (SearchResponse searchResponse : iterable2) {
                        // The series tab also accepts the Anime and AsianDrama types.
                        if (searchResponse.getType() == TvType.TvSeries || searchResponse.getType() == TvType.Anime || searchResponse.getType() == TvType.AsianDrama) {
                            arrayList.add(searchResponse);
                        }
                    }
                    filtered = arrayList;
                }
            } else {
                Iterable<SearchResponse> iterable3 = list;
                ArrayList arrayList2 = new ArrayList();
                for (SearchResponse searchResponse2 : iterable3) {
                    if (searchResponse2.getType() == TvType.Movie) {
                        arrayList2.add(searchResponse2);
                    }
                }
                filtered = arrayList2;
            }
        } else {
            Iterable<SearchResponse> iterable4 = list;
            ArrayList arrayList3 = new ArrayList();
            for (SearchResponse searchResponse3 : iterable4) {
                if (searchResponse3.getType() == TvType.Live) {
                    arrayList3.add(searchResponse3);
                }
            }
            filtered = arrayList3;
        }
        // Any tab other than 0, 1 or 2 leaves the empty list in place and so returns nothing. For
        // example, on tab 1, 20 movies yield the first 12, while 5 movies yield all 5.
        return kotlin.collections.CollectionsKt.take((Iterable) filtered, 12);
    }
}
