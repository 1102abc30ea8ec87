/*
 * Runnable that holds a position and four lists and, when run, passes them with the activity to
 * LocalPlayerActivity.applyChannelServers.
 */
package com.telsara.app.ui;

import java.util.ArrayList;
import java.util.List;

public final class LocalPlayerMediaTask implements Runnable {
    public final LocalPlayerActivity activity;

    public final int index;

    public final List headers;

    public final List values;

    public final List extras;

    public final List keys;

    /**
     * The lists are stored by reference, not copied.
     */
    public LocalPlayerMediaTask(LocalPlayerActivity localPlayerActivity, int position, List headerList, List valueList, ArrayList extraList, ArrayList keyList) {
        activity = localPlayerActivity;
        index = position;
        headers = headerList;
        values = valueList;
        extras = extraList;
        keys = keyList;
    }

    @Override // java.lang.Runnable
    public final void run() {
        List urls = extras;
        List keys = this.keys;
        // The order of the four lists matters; they share a raw type, so a swapped pair still
        // compiles.
        LocalPlayerActivity.applyChannelServers(activity, index, headers, values, urls, keys);
    }
}
