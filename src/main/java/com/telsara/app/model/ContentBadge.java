package com.telsara.app.model;

import base.HttpConnector;

import collect.EnumEntries;

public enum ContentBadge {
    LIVE_NOW,
    UHD_4K,
    NEW,
    CONTINUE;

    /**
     * Built once, since values() returns a new array on each call.
     */
    private static final EnumEntries $ENTRIES = HttpConnector.entriesOf(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
