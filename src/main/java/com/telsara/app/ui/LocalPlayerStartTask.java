/*
 * Runnable that captures a start position, the activity, thirteen lists and two flags. When run,
 * it forwards all of them to LocalPlayerActivity.applyLoadedChannels in the constructor's order.
 * Nothing is read or changed here; the task only defers the call.
 */
package com.telsara.app.ui;

import java.util.ArrayList;

public final class LocalPlayerStartTask implements Runnable {
    /**
     * Comes first in both the constructor and the forwarded call, ahead of the activity.
     */
    public final long startPosition;

    public final LocalPlayerActivity activity;

    public final ArrayList headers;

    public final ArrayList values;

    public final ArrayList extras;

    public final ArrayList keys;

    public final ArrayList tags;

    public final ArrayList titles;

    public final ArrayList urls;

    public final ArrayList labels;

    public final ArrayList groups;

    public final ArrayList names;

    public final ArrayList ids;

    public final ArrayList paths;

    public final ArrayList sizes;

    /**
     * Passed just before resumeFlag; both are plain booleans, so swapping them compiles.
     */
    public final boolean autoPlay;

    public final boolean resumeFlag;

    public LocalPlayerStartTask(long position, LocalPlayerActivity localPlayerActivity, ArrayList headerList,
                         ArrayList valueList, ArrayList extraList, ArrayList keyList,
                         ArrayList tagList, ArrayList titleList, ArrayList urlList,
                         ArrayList labelList, ArrayList groupList, ArrayList nameList,
                         ArrayList idList, ArrayList pathList, ArrayList sizeList,
                         boolean autoPlayEnabled, boolean resume) {
        // Every list is stored by reference, so edits made before run reach applyLoadedChannels.
        startPosition = position;
        activity = localPlayerActivity;
        headers = headerList;
        values = valueList;
        extras = extraList;
        keys = keyList;
        tags = tagList;
        titles = titleList;
        urls = urlList;
        labels = labelList;
        groups = groupList;
        names = nameList;
        ids = idList;
        paths = pathList;
        sizes = sizeList;
        autoPlay = autoPlayEnabled;
        resumeFlag = resume;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // All thirteen lists are raw ArrayList, so a swapped pair still compiles; keep this order
        // in step with the constructor.
        LocalPlayerActivity.applyLoadedChannels(startPosition, activity, headers, values, extras, keys, tags, titles, urls, labels, groups, names, ids, paths, sizes, autoPlay, resumeFlag);
    }
}
