/*
 * Compares elements cast to Pair by a nullable Int first value, with nulls first; non-Pair
 * elements throw ClassCastException.
 */
package com.telsara.app.providers

/**
 * Orders pairs by their first component (an Int), ascending.
 */
class DetectLanguageComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val a = (o1 as Pair<*, *>).first as Int?
        val b = (o2 as Pair<*, *>).first as Int?
        return compareValues(a, b)
    }
}
