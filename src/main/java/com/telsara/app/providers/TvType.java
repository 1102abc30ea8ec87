package com.telsara.app.providers;

import base.HttpConnector;

import collect.EnumEntries;

public enum TvType {
    Movie,
    TvSeries,
    Anime,
    AsianDrama,
    Live;

    /**
     * Built once, since values() returns a new array on each call.
     */
    private static final EnumEntries $ENTRIES = HttpConnector.entriesOf(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
