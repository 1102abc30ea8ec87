/*
 * Orders FilterOption values ascending by name, casting each name to String and comparing the two
 * with SubtitlePrefs.compareValues.
 */
package com.telsara.app.providers;

import java.util.Comparator;

import filters.FilterOption;
import prefs.SubtitlePrefs;

public final class DirectMovieBoxProvider$Companion$buildCanonicalString$$inlined$sortBy$1<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        return SubtitlePrefs.compareValues((String) ((FilterOption) t).name, (String) ((FilterOption) t2).name);
    }
}
