/*
 * Compares DirectStream values by whether each is DASH, meaning its URL ends in .mpd or its format
 * contains DASH.
 */
package com.telsara.app.providers;

import java.util.Comparator;

import text.PrefixUtils;
import text.StringUtils;
import prefs.SubtitlePrefs;

public final class DirectMovieBoxProvider$loadLinks$lambda$58$$inlined$sortedByDescending$1<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        DirectMovieBoxProvider.DirectStream directStream = (DirectMovieBoxProvider.DirectStream) t2;
        Boolean valueOf = Boolean.valueOf(StringUtils.endsWith(directStream.getUrl(), ".mpd", false) || PrefixUtils.contains(directStream.getFormat(), "DASH"));
        DirectMovieBoxProvider.DirectStream directStream2 = (DirectMovieBoxProvider.DirectStream) t;
        // The operands are swapped, with t2's flag first, to give descending order. Comparing an
        // .mpd stream a with an mp4 stream b gives compareValues(false, true), which is negative
        // when false orders first, so a sorts ahead of b.
        return SubtitlePrefs.compareValues(valueOf, Boolean.valueOf(StringUtils.endsWith(directStream2.getUrl(), ".mpd", false) || PrefixUtils.contains(directStream2.getFormat(), "DASH")));
    }
}
