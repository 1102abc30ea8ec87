package com.telsara.app.ui;

public final class SearchQueryAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final SearchFragment fragment;

    public final String query;

    public final int page;

    public SearchQueryAction(SearchFragment searchFragment, String searchQuery, int pageIndex) {
        fragment = searchFragment;
        query = searchQuery;
        page = pageIndex;
    }

    @Override
    public final kotlin.Unit invoke() {
        // lastQueryTried is set before search runs, so it already holds this query during the call.
        fragment.setLastQueryTried(query);
        fragment.search(page, query);
        return kotlin.Unit.INSTANCE;
    }
}
