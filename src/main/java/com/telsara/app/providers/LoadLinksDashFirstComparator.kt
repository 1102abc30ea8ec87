/*
 * Orders stream entries so any with a ".mpd" url or a format equal to "DASH", ignoring case, sort
 * ahead of the others.
 */
package com.telsara.app.providers

import java.util.Comparator

// Sorts streams descending by "is DASH", so DASH streams come first
class LoadLinksDashFirstComparator<T> : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int {
        val d1 = o2 as MovieBoxProvider.Media.Data.Streams
        val k1 = (d1.url.orEmpty().contains(".mpd") ||
                d1.format?.equals("DASH", ignoreCase = true) == true)
        val d2 = o1 as MovieBoxProvider.Media.Data.Streams
        val k2 = (d2.url.orEmpty().contains(".mpd") ||
                d2.format?.equals("DASH", ignoreCase = true) == true)
        // Arguments are read swapped, so Boolean false-before-true becomes descending: a DASH o1
        // against a plain o2 gives k1 false, k2 true, a negative result.
        return compareValues(k1, k2)
    }
}
