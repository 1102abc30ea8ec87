/*
 * Lists four content badge kinds, with getEntries returning a cached EnumEntries built once from
 * values().
 */
package com.telsara.app.model;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum ContentBadge {
    LIVE_NOW,
    UHD_4K,
    NEW,
    CONTINUE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
