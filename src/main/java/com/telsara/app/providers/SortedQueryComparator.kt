/*
 * Orders elements by the String in the first slot of each Pair.
 */
package com.telsara.app.providers

internal class SortedQueryComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // The comparison is plain String ordering, which is case-sensitive, so "B" sorts before
        // "a".
        return compareValues((a as Pair<*, *>).first as String, (b as Pair<*, *>).first as String)
    }
}
