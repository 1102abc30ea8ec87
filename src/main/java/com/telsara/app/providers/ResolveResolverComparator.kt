/*
 * Compares elements cast to FourKHDHubClient.HubStream by priority, smaller first; other element
 * types throw ClassCastException.
 */
package com.telsara.app.providers

/**
 * Orders hub streams by priority, ascending.
 */
class ResolveResolverComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val a = (o1 as FourKHDHubClient.HubStream).priority
        val b = (o2 as FourKHDHubClient.HubStream).priority
        return compareValues(a, b)
    }
}
