package app.collect

import java.io.Serializable

import lists.BaseList

internal class EnumEntriesList<T : Enum<T>>(@JvmField val entries: Array<T>) : BaseList<T>(0), EnumEntries<T>,
    Serializable {
    override val size: Int get() = entries.size

    override fun contains(element: T): Boolean {
        // Check by ordinal that this enum entry is declared in this enum
        val ordinal = element.ordinal
        // The === check rejects an entry from another enum with the same ordinal.
        return entries.getOrNull(ordinal) === element
    }

    override fun get(index: Int): T {
        // An index below 0 or at least size throws, e.g. index 3 with 3 entries.
        return entries.getOrNull(index) ?: throw IndexOutOfBoundsException("index: $index, size: $size")
    }

    override fun indexOf(element: T): Int {
        // Check by ordinal that this enum entry is declared in this enum
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * Enum entries are distinct, so the first and last index are the same.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
