package com.telsara.app.ui

import com.telsara.app.api.LiveRepository

/**
 * Kinds 4 to 7 of [SwitchedBinaryFunction], moved out of it and kept out of the build: they call
 * LiveRepository companion functions (filterByGroup, filterByCategory, filterByCountry,
 * filterByName) and a LiveChannel type that no file declares, and no channel filter by group,
 * category, country or name stands anywhere else under another name. Nothing in the app builds
 * SwitchedBinaryFunction with these kinds (its callers use kind 1).
 */
@Suppress("UNCHECKED_CAST")
internal class SwitchedBinaryFunctionLibraryParts(private val kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            // p1 is the channel list and p2 the key, which is the reverse of the filter's
            // parameter order.
            4 -> LiveRepository.Companion.filterByGroup(
                p2 as String,
                p1 as List<LiveChannel>
            )
            5 -> LiveRepository.Companion.filterByCategory(
                p2 as String,
                p1 as List<LiveChannel>
            )
            6 -> LiveRepository.Companion.filterByCountry(
                p2 as String,
                p1 as List<LiveChannel>
            )
            else -> LiveRepository.Companion.filterByName(
                p2 as String,
                p1 as List<LiveChannel>
            )
        }
    }
}
