package com.telsara.app.ui

import com.telsara.app.api.LiveRepository

/**
 * Ids 4 to 7 of [ContextFoldOperation], moved out of it and kept out of the build: they call
 * LiveRepository functions (filterList, sortList, mergeList, groupList) that no file declares (the
 * twin SwitchedBinaryFunction names the same four calls filterByGroup, filterByCategory,
 * filterByCountry and filterByName). Nothing in the app builds ContextFoldOperation at all.
 */
@Suppress("UNCHECKED_CAST")
public class ContextFoldOperationLibraryParts(
    private val operationId: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (operationId) {
            4 -> {
                val i1 = p1 as List<Nothing>
                val i2 = p2 as String
                LiveRepository.filterList(i2, i1)
            }
            5 -> {
                val i1 = p1 as List<Nothing>
                val i2 = p2 as String
                LiveRepository.sortList(i2, i1)
            }
            6 -> {
                val i1 = p1 as List<Nothing>
                val i2 = p2 as String
                LiveRepository.mergeList(i2, i1)
            }
            else -> {
                val i1 = p1 as List<Nothing>
                val i2 = p2 as String
                LiveRepository.groupList(i2, i1)
            }
        }
    }
}
