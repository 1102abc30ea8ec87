/*
 * Orders elements by the String in the first slot of each Pair.
 */
package com.telsara.app.providers

internal class BuildCanonicalStringComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Any element that is not a Pair with a String first value fails the cast and throws a
        // ClassCastException.
        return compareValues((a as Pair<*, *>).first as String, (b as Pair<*, *>).first as String)
    }
}
