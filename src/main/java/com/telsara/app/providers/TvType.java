/*
 * Enumerates five content types, Movie through Live, with getEntries returning a cached
 * EnumEntries built once from values().
 */
package com.telsara.app.providers;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum TvType {
    Movie,
    TvSeries,
    Anime,
    AsianDrama,
    Live;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
