/*
 * Adapts a two-argument callback to one of three CategoriesFragment handlers picked by mode. Each
 * branch casts the first argument to List and the second to String and forwards both with the
 * fragment. Mode 0 goes to onCategoryChannelsLoaded, 1 to onAllChannelsLoaded with the string as a
 * query, and any other value to onModeListLoaded.
 */
package com.telsara.app.ui;

import java.util.List;

import kotlin.jvm.functions.Function2;

public final class CategoriesFilterFunction implements Function2 {
    public final int mode;
    public final CategoriesFragment fragment;

    public CategoriesFilterFunction(CategoriesFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (mode) {
            case 0: {
                List list = (List) p1;
                String type = (String) p2;
                return CategoriesFragment.onCategoryChannelsLoaded(fragment, list, type);
            }
            case 1: {
                List list = (List) p1;
                String query = (String) p2;
                return CategoriesFragment.onAllChannelsLoaded(fragment, list, query);
            }
            default: {
                List list = (List) p1;
                String type = (String) p2;
                return CategoriesFragment.onModeListLoaded(fragment, list, type);
            }
        }
    }
}
